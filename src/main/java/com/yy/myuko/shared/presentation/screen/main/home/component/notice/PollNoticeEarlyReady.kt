/*
 * Polls the web view's JavaScript until the page body reports visible content, then completes
 * ready. Before each check, the poll stores its number in lastPollN and clears lastPollAnswered.
 * NoticeEarlyResultCallback shares these two refs and marks the matching poll as answered. A
 * result that arrives after the 200 ms timeout can still complete ready through that callback.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.notice

import com.multiplatform.webview.web.WebViewNavigator
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

internal suspend fun pollNoticeEarlyReady(
    lastPollAnswered: Ref.BooleanRef,
    lastPollN: Ref.IntRef,
    ready: CompletableDeferred<Unit>,
    navigator: WebViewNavigator,
) {
    repeat(200) {
        val n = it + 1
        // If this flag is still false here, the previous poll's callback has not arrived yet.
        if (!lastPollAnswered.element) {
            noticeDiagLog.i {
                "NoticeEarlyReady cb_pending n=$n prev_n=${lastPollN.element} t_ms=${NoticeRevealClock.elapsedMs()}"
            }
        }
        lastPollN.element = n
        lastPollAnswered.element = false
        // On timeout this is null and is logged as <no_cb>, and the loop goes on to the next poll.
        val result = withTimeoutOrNull(200) {
            suspendCancellableCoroutine<NoticeJsResult> { cont ->
                navigator.evaluateJavaScript(
                    "(function(){var el=document.querySelector('.page-stack')||document.body;var r=el.getBoundingClientRect();return r.width>0&&r.height>0&&el.children.length>0})()",
                    NoticeEarlyResultCallback(n, lastPollN, lastPollAnswered, cont, ready),
                )
            }
        }
        val retForLog = result?.let { noticeJsRetForLog(it.value) } ?: "<no_cb>"
        noticeDiagLog.i {
            "NoticeEarlyReady poll n=$n t_ms=${NoticeRevealClock.elapsedMs()} ret=$retForLog"
        }
        if (result != null && noticeEarlyReady(result.value)) {
            noticeDiagLog.i { "NoticeBodyReady via=poll n=$n t_ms=${NoticeRevealClock.elapsedMs()}" }
            ready.complete(Unit)
            return
        }
        // After 200 polls with no ready result, the function returns without completing ready.
        delay(50)
    }
}
