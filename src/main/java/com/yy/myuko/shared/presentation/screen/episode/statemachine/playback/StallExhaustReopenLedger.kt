/*
 * Records which episode keys have already been reopened after stall recovery ran out, so that
 * reopenable refuses a second reopen. recordStallExhaustOutcome returns an updated copy after each
 * failure and never changes the ledger in place.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/**
 * 卡顿恢复耗尽后的自动重开台账：每集（decodeRetryKey）在一次卡顿耗尽后只自动重开一次，
 * 该集再次正常出帧后的失败重新计数。
 */
data class StallExhaustReopenLedger(
    val reopenedKeys: Set<String> = emptySet(),
) {
    /** 非卡顿耗尽的失败总可重开；卡顿耗尽时，本集尚未因耗尽重开过，或重开后已出过帧，才可重开。 */
    fun reopenable(key: String, stallRecoveryExhausted: Boolean, renderedBeforeFailure: Boolean): Boolean =
        !stallRecoveryExhausted || key !in reopenedKeys || renderedBeforeFailure
}

/**
 * 记下一次 Fail 的结果：卡顿耗尽且武装了非离线等待的自动重开 → 登记该集；
 * 非卡顿耗尽且出过帧 → 该集重新计数。
 */
internal fun recordStallExhaustOutcome(
    key: String,
    e: PlaybackAction.ReportPlaybackError,
    autoReopenEligible: Boolean,
    offlineWait: Boolean,
    ledger: StallExhaustReopenLedger,
): StallExhaustReopenLedger = when {
    e.stallRecoveryExhausted && autoReopenEligible && !offlineWait ->
        ledger.copy(reopenedKeys = ledger.reopenedKeys + key)
    // Removing the key means that the episode's next stall exhaustion may reopen again.
    !e.stallRecoveryExhausted && e.renderedBeforeFailure ->
        ledger.copy(reopenedKeys = ledger.reopenedKeys - key)
    else -> ledger
}
