/*
 * Enforces a hard startup time limit on an episode that is Playing but has not rendered yet.
 * capApplies decides whether the limit is in force, choosing between two rules by the ledger's
 * unconditional flag. startupCapWatch records the episode's startup arm, sleeps until the window
 * ends, and then checks that nothing has rendered, that the same arm still owns the window and
 * that the limit still applies. Any failed check ends the watch with no state change. When the
 * limit is reached, it consumes the window, updates the ledger, stops the player and returns an
 * error state.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.playback.model.ResolvedParseMode
import com.yy.myuko.shared.presentation.screen.episode.PlaybackRetryContext
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import kotlinx.coroutines.delay

/** 起播硬帽是否生效：无条件模式下按本集是否已降级、是否撤销重启判定；否则看 ledger 是否已迈出帽步。 */
internal fun PlaybackStateMachine.capApplies(episodeKey: String): Boolean =
    if (slowStartStepLedger.startupCapUnconditional) {
        startupCapCutApplies(
            suppressed = episodeKey in slowStartDowngradedEpisodes.value,
            overridden = slowStartStepLedger.revertRestarted(episodeKey)
        )
    } else {
        slowStartStepLedger.startupCapStepTaken(episodeKey)
    }

/**
 * 起播硬帽计时：等本集起播窗口到期后，若仍未渲染且帽仍生效，则在传输仍有进展时按片宽限（累计最多 8s）；
 * 到帽则停播并转为可自动重开的错误态。
 */
internal suspend fun PlaybackStateMachine.startupCapWatch(
    state: ChangeableState<PlaybackState.Playing>,
): ChangedState<out PlaybackState> {
    val episodeKey = decodeRetryKey(state.snapshot.selection)
    val window = startupWindowOf(episodeKey)
    // 登记本集起播窗口的 key/arm；无窗口时清空
    playingStartupArm.value = if (window != null) episodeKey to window.armId else null
    // playingStartupArm was written before this return, so an episode without a window leaves it
    // null rather than holding an older arm.
    if (window == null) return state.noChange()
    if (!capApplies(episodeKey)) return state.noChange()
    // Waits only for what is left of the window. A zero or negative remainder skips the delay and
    // goes straight to the checks.
    val remainingMs = startupRemainingMs(window)
    if (remainingMs > 0L) delay(remainingMs)

    // 仍未渲染、窗口仍是本臂且帽仍生效
    val windowStillValid: () -> Boolean = {
        !slowStartStepLedger.renderedSinceAttempt(episodeKey) &&
            slowStartStepLedger.startupWindow(episodeKey)?.armId == window.armId && capApplies(episodeKey)
    }
    // The checks run again after the sleep because the episode may have rendered, been re-armed or
    // stopped qualifying for the limit during it.
    if (!windowStillValid()) return state.noChange()

    var longExpiryAccruedMs = 0L
    // Grace is added in slices of at most 1,000 ms until 8,000 ms accrue. For example, at 7,000 ms
    // accrued the slice is min(1,000, 1,000) = 1,000, which reaches 8,000 and ends the loop.
    while (longExpiryAccruedMs < 8_000L) {
        val probe = playbackTransferProbe()
        // A null probe, or one that is not progressing, ends the grace at once, so a stalled
        // transfer hits the limit without extra waiting.
        if (probe?.progressing != true) break
        val sliceMs = minOf(1_000L, 8_000L - longExpiryAccruedMs)
        PlaybackStateMachine.Logger.i(
            "event=startup_cap_progress_grace episode=$episodeKey graceMs=$longExpiryAccruedMs sliceMs=$sliceMs " +
                "maxMs=8000 noDataMs=${probe.noDataDurationMs} bps=${probe.throughputBps}"
        )
        delay(sliceMs)
        longExpiryAccruedMs += sliceMs
        // After each slice the window is checked again, and a render or a new arm ends the watch
        // unchanged.
        if (!windowStillValid()) return state.noChange()
    }

    // 到帽：停播并转错误态
    val playing = state.snapshot
    PlaybackStateMachine.Logger.w {
        val elapsed = startupElapsedMs(episodeKey)
        "event=startup_total_cap_hit trigger=timer episode=$episodeKey line=${playing.selection.playerCode} " +
            "quality=${playing.selectedQuality.quality.code} elapsed_ms=$elapsed " +
            "step=${slowStartStepLedger.stepOf(episodeKey)?.wire ?: "none"} " +
            "plainStep=${slowStartStepLedger.startupCapStepTaken(episodeKey)} " +
            "graceMs=$longExpiryAccruedMs auto_retry=pre_first_frame"
    }
    // The window is consumed only for this arm's id, and the tap budget and revert-restart mark
    // are updated before the player stops.
    consumeStartupWindow(episodeKey, window.armId)
    slowStartStepLedger.spendTapBudget(episodeKey)
    slowStartStepLedger.clearRevertRestart(episodeKey)
    // The recovery position is read before onStopPlayer and clamped to 0 if it is negative.
    val resumeAtMs = onGetRecoveryPosition().coerceAtLeast(0L)
    onStopPlayer(playing.selection.episodeName, playing.selection.episodeNum)
    return state.override {
        // The retry context forces a fresh resolve at the saved position. Server playlists are
        // allowed only if they already were and the parse mode was not ServerSide.
        toErrorState(
            fail = RecoveryDecision.Fail.Playback("加载超时，点击重试"),
            selection = this.selection,
            context = PlaybackRetryContext(
                targetQuality = this.selectedQuality.quality,
                startWith = resumeAtMs,
                playbackSpeed = this.playbackSpeed,
                aspectRatioMode = this.aspectRatioMode,
                forceResolve = true,
                skipLocal = this.skipLocal,
                allowServerPlaylist = this.allowServerPlaylist &&
                    this.parseMode != ResolvedParseMode.ServerSide,
            ),
        ).withAutoReopen(null, true, true)
    }
}
