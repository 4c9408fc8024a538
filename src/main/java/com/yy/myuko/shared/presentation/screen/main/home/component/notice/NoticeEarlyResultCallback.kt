package com.yy.myuko.shared.presentation.screen.main.home.component.notice

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

/**
 * [pollNoticeEarlyReady] 의 JS evaluate 콜백. poll 이 아직 기다리는 중이면 결과를 그대로
 * 넘기고, 타임아웃(<no_cb>) 뒤 뒤늦게 도착한 결과라도 준비 신호면 여기서 [ready] 를
 * 완료해 놓치지 않는다.
 */
internal class NoticeEarlyResultCallback(
    private val n: Int,
    private val lastPollN: Ref.IntRef,
    private val lastPollAnswered: Ref.BooleanRef,
    private val continuation: CancellableContinuation<NoticeJsResult>,
    private val ready: CompletableDeferred<Unit>,
) : (String) -> Unit {
    override fun invoke(result: String) {
        // Only the callback for the latest poll marks it answered, so a late reply from an older
        // poll cannot hide that the current one is still pending.
        if (n == lastPollN.element) lastPollAnswered.element = true
        // Once the poll's timeout has cancelled the continuation, the result is no longer
        // delivered to it and is handled below.
        if (continuation.isActive) {
            continuation.resume(NoticeJsResult(result))
            return
        }
        noticeDiagLog.i {
            "NoticeEarlyReady late_cb n=$n t_ms=${NoticeRevealClock.elapsedMs()} ret=${noticeJsRetForLog(result)}"
        }
        // The isCompleted check stops a second BodyReady log when another path got there first.
        if (noticeEarlyReady(result) && !ready.isCompleted) {
            noticeDiagLog.i { "NoticeBodyReady via=late_cb n=$n t_ms=${NoticeRevealClock.elapsedMs()}" }
            ready.complete(Unit)
        }
    }
}
