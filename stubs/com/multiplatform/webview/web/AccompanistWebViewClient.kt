// Stand-in for com.multiplatform.webview.web.AccompanistWebViewClient (compose-webview-multiplatform): the WebViewClient
// that keeps a WebViewState's loading state and URL up to date.
package com.multiplatform.webview.web

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

open class AccompanistWebViewClient : WebViewClient() {
    open lateinit var state: WebViewState
        internal set
    open lateinit var navigator: WebViewNavigator
        internal set

    /**
     * Leaves the state's earlier errors and page title in place, which the library clears when a
     * page starts.
     */
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        state.loadingState = LoadingState.Loading(0.0f)
        state.lastLoadedUrl = url
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        state.loadingState = LoadingState.Finished
        state.lastLoadedUrl = url
        state.pageTitle = view.title
    }
}
