/*
 * Runs the auto-play countdown after an episode ends naturally. A loop publishes a per-second
 * countdown into the session snapshot until the deadline passes, then asks to switch to the next
 * episode. Each tick runs under contentRequestDecisionMutex and checks that the scope is active
 * and canAutoPlayProceed still holds for the given epoch and manual version, so a manual content
 * request stops the countdown. Snapshot changes go through a compare-and-set loop that logs each
 * transition.
 */
package com.yy.myuko.shared.domain.cast

import com.yy.myuko.shared.domain.cast.error.CastError
import kotlinx.atomicfu.locks.synchronized
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 自然播放结束后的自动连播倒计时：倒计时期间逐秒发布剩余时间，结束后发起自动切集；
 * 被投屏权益拦截时清除倒计时并等待解锁，其余失败重试一次，仍失败则发布 AutoPlayFailed 通知。
 */
internal suspend fun CastPlaybackSession.runNaturalCompletionCountdown(
    scope: CoroutineScope,
    countdownDeadlineMillis: Long,
    epoch: Long,
    expectedManualVersion: Long,
    next: CastQueueEpisode,
    expectedRequestEpoch: Long,
    queue: CastPlaybackQueue,
) {
    while (scope.isActive) {
        val remainingMillis = countdownDeadlineMillis - elapsedRealtimeMillis()
        if (remainingMillis <= 0L) break
        // Rounds up to whole seconds and caps the value at 5; for example, 2300 ms gives (2300 +
        // 999) / 1000 = 3.
        val remainingSeconds = ((remainingMillis + 999L) / 1000L).toInt().coerceAtMost(5)
        if (
            publishOrCancelCountdownTick(
                scope = scope,
                epoch = epoch,
                expectedManualVersion = expectedManualVersion,
                remainingSeconds = remainingSeconds,
                next = next,
            )
        ) return
        // Sleeps at most one second, and the last tick sleeps only the remaining fraction; the
        // loop then reads the clock again instead of counting ticks.
        delay(remainingMillis.coerceAtMost(1000L))
    }
    // Checked again after the loop because a manual request may arrive between the last tick and
    // the deadline.
    if (!canAutoPlayProceed(epoch, expectedManualVersion)) {
        castAutoPlayLogger.d {
            "倒计时结束但放弃自动连播: monitorCurrent=${isCurrentMonitorEpoch(epoch)}, " +
                "manualRequesting=${activeManualContentRequestEpoch.value}, " +
                "manualVersion=${manualContentRequestVersion.value}/$expectedManualVersion"
        }
        return
    }
    castDebugLogger.d {
        "自动连播倒计时结束: episode=${queue.episodeNum}, nextEpisode=${next.episodeNum}"
    }
    castAutoPlayLogger.d { "倒计时结束，发起自动切集: nextEpisode=${next.episodeNum}" }
    val first =
        switchContent(
            episode = next,
            quality = _snapshot.value.queue?.quality,
            reason = CastSwitchReason.AutoPlay,
            expectedEpoch = expectedRequestEpoch,
            expectedManualVersion = expectedManualVersion,
        )
    castAutoPlayLogger.d { "自动切集首次结果: result=$first, nextEpisode=${next.episodeNum}" }
    // An entitlement failure skips the retry below and removes the countdown from the snapshot.
    if (first.leftOrNull() is CastError.EntitlementRequired) {
        pendingAutoPlayEpisode = null
        _snapshot.updateAndLogTransition { it.copy(autoPlayCountdown = null) }
        castAutoPlayLogger.d { "自动切集被投屏权益拦截，等待解锁: nextEpisode=${next.episodeNum}" }
        return
    }
    // Success clears the pending episode; a failure after the session has moved on returns with no
    // retry and no notice.
    if (!first.isLeft() || !canAutoPlayProceed(epoch, expectedManualVersion)) {
        if (first.isRight()) {
            pendingAutoPlayEpisode = null
        }
        return
    }
    // 首次切集失败后只重试一次
    repeat(1) {
        // If the conditions have changed, the retry is skipped, but the AutoPlayFailed notice
        // below is still published.
        if (canAutoPlayProceed(epoch, expectedManualVersion)) {
            castAutoPlayLogger.d { "自动切集重试: nextEpisode=${next.episodeNum}" }
            if (retryAutoPlay().isRight()) return
        }
    }
    // Reached when the retry fails or is skipped.
    _snapshot.updateAndLogTransition {
        it.publishNotice(CastSessionNotice.AutoPlayFailed(next)).copy(autoPlayCountdown = null)
    }
    castAutoPlayLogger.w { "自动连播重试仍失败: nextEpisode=${next.episodeNum}" }
}

/**
 * 在 contentRequestDecisionMutex 内执行一次倒计时 tick：
 * @return true 表示不再满足自动连播条件、应提前终止倒计时；false 表示已发布倒计时状态、继续倒计时。
 */
private fun CastPlaybackSession.publishOrCancelCountdownTick(
    scope: CoroutineScope,
    epoch: Long,
    expectedManualVersion: Long,
    remainingSeconds: Int,
    next: CastQueueEpisode,
): Boolean =
    synchronized(contentRequestDecisionMutex) {
        // Returning true makes the caller return without switching.
        if (!scope.isActive || !canAutoPlayProceed(epoch, expectedManualVersion)) {
            castAutoPlayLogger.d {
                "倒计时中断: 不再满足自动连播条件 remaining=${remainingSeconds}s"
            }
            return true
        }
        _snapshot.updateAndLogTransition {
            it.copy(autoPlayCountdown = CastAutoPlayCountdown(next, remainingSeconds))
        }
        castAutoPlayLogger.d { "倒计时 tick: remaining=${remainingSeconds}s, nextEpisode=${next.episodeNum}" }
        false
    }

/**
 * 以 CAS 方式更新快照，成功后记录状态迁移。
 */
private inline fun LoggedCastSnapshotState.updateAndLogTransition(
    transform: (CastSessionSnapshot) -> CastSessionSnapshot,
) {
    while (true) {
        val value = flow.value
        val snapshot = transform(value)
        // On a concurrent change, the transform runs again on the new value, so it may run more
        // than once; only the winning write is logged.
        if (flow.compareAndSet(value, snapshot)) {
            logTransition(value, snapshot)
            return
        }
    }
}
