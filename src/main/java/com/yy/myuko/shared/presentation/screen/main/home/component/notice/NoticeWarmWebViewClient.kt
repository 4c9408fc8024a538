/*
 * Client for the prewarm WebView. It reads the shared noticeWarmWebView and its start time to log
 * one load-cost line, and it releases or destroys a WebView whose renderer has died.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.notice

import android.os.SystemClock
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

// 预热 client：预热 WebView 首次加载完成时打一条 NoticeWebViewPrewarm done 日志；
// 渲染进程没了时释放预热 WebView，其他 WebView 直接销毁。
internal class NoticeWarmWebViewClient : WebViewClient() {
    /**
     * This flag is per client instance, so the done log is written at most once even if
     * onPageFinished fires again.
     */
    private var reported = false

    override fun onPageFinished(
        view: WebView,
        url: String?,
    ) {
        if (!reported && view === noticeWarmWebView) {
            reported = true
            // Cost is measured on the uptime clock: a start of 1000 and a finish at 1350 give
            // cost_ms=350.
            noticePrewarmLog.i {
                "NoticeWebViewPrewarm event=done stage=renderer " +
                    "cost_ms=${SystemClock.uptimeMillis() - noticeWarmWebViewSince} t_ms=${NoticeRevealClock.elapsedMs()}"
            }
        }
    }

    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        // Matching is by identity. runCatching swallows any exception from destroy on other views.
        if (view === noticeWarmWebView) releaseNoticeWarmWebView("render_gone") else runCatching { view.destroy() }
        return true
    }
}
