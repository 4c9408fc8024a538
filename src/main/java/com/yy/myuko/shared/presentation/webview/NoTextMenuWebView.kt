package com.yy.myuko.shared.presentation.webview

import android.content.Context
import android.view.ActionMode
import android.webkit.WebView

/** A WebView that shows no text selection menu (copy, share ...) over its page. */
class NoTextMenuWebView(context: Context) : WebView(context) {
    override fun startActionMode(callback: ActionMode.Callback?): ActionMode? = null

    override fun startActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? = null
}
