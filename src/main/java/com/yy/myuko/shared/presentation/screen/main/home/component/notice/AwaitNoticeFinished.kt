package com.yy.myuko.shared.presentation.screen.main.home.component.notice

import androidx.compose.runtime.snapshotFlow
import com.multiplatform.webview.web.LoadingState
import com.multiplatform.webview.web.WebViewNavigator
import com.multiplatform.webview.web.WebViewState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal suspend fun awaitNoticeFinished(
    ready: CompletableDeferred<Unit>,
    state: WebViewState,
    navigator: WebViewNavigator,
) {
    // snapshotFlow re-reads loadingState on every change, so this suspends until the first
    // Finished state and ignores loading or error states before it.
    snapshotFlow { state.loadingState }
        .first { it is LoadingState.Finished }
    noticeDiagLog.i { "NoticeLoadFinished t_ms=${NoticeRevealClock.elapsedMs()}" }
    var laidOut = false
    var n = 0
    while (n < 10) {
        // notice-root 레이아웃을 최대 10번(50ms 간격) 확인한다. 끝내 잡히지 않아도
        // 루프가 끝나면 준비 완료로 알린다.
        val result = navigator.evaluateNoticeRemaining()
        laidOut = noticeRootLaidOut(result)
        noticeDiagLog.i {
            "NoticeFinishedCheck n=${n + 1} t_ms=${NoticeRevealClock.elapsedMs()} ret=${noticeJsRetForLog(result)} laid_out=$laidOut"
        }
        if (laidOut) break
        // The pause follows only a failed check, so a first-try success adds no wait; ten failures
        // add 500 ms of delay.
        delay(50)
        n++
    }
    noticeDiagLog.i {
        "NoticeBodyReady via=finished laid_out=$laidOut t_ms=${NoticeRevealClock.elapsedMs()}"
    }
    // This runs even when laidOut stayed false. If the poll path already completed ready, complete
    // does nothing.
    ready.complete(Unit)
}

/** notice-root 의 아래끝이 viewport 보다 얼마나 아래에 있는지 JS 로 평가. notice-root 가
 * 없으면 null. 실제 스크롤은 수행하지 않고 측정만 한다. */
private suspend fun WebViewNavigator.evaluateNoticeRemaining(): String = suspendCancellableCoroutine { cont ->
    evaluateJavaScript(
        "(function(){var e=document.getElementById('notice-root');return e?e.getBoundingClientRect().bottom-window.innerHeight:null})()",
    ) { cont.resume(it) }
}
