/*
 * Android WebView client for the notice page. It passes first visible commit and render process
 * loss to the caller's two callbacks.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.notice

import android.os.Build
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import androidx.annotation.RequiresApi
import com.multiplatform.webview.web.AccompanistWebViewClient

class NoticeRenderGoneWebViewClient(
    private val onCommitVisible: () -> Unit,
    private val onGone: () -> Unit,
) : AccompanistWebViewClient() {
    override fun onPageCommitVisible(
        view: WebView,
        url: String?,
    ) {
        super.onPageCommitVisible(view, url)
        // 公告页已提交首帧，预热用的独立 WebView 不再需要，回收它
        releaseNoticeWarmWebView("notice_committed")
        onCommitVisible()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        noticeWebViewLogger.w { "公告 WebView 渲染进程没了 didCrash=${detail.didCrash()}，销毁并改纯文本" }
        (view.parent as? ViewGroup)?.removeView(view)
        // The view is taken off its parent before destroy and must not be touched afterwards.
        // onGone lets the caller show a plain-text fallback instead.
        view.destroy()
        onGone()
        // Returning true tells WebView the loss was handled, so the app process keeps running.
        return true
    }
}
