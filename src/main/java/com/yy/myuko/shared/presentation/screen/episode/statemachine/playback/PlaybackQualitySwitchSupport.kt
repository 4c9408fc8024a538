/*
 * Helpers the playback state machine uses around quality switches. Toasts stay quiet for
 * system-initiated requests, and a failure toast can be claimed once per target. When an automatic
 * switch lands, a guard records the previous playable and quality in autoQualityErrorGuard. After
 * a soft switch times out, the previous playable restarts at a given position and the switch is
 * cleared from the Playing state.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.domain.playback.model.parseQualityRank
import com.yy.myuko.shared.presentation.screen.episode.ContinueWatchingResolution
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySelectionOutcome
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySelectionRequest
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySoftSwitch
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

/** 换画质的提示：用户点的档照常提示；自动清晰度控制器发起的切换不打扰用户。 */
internal fun PlaybackStateMachine.showQualitySwitchToast(request: PlaybackQualitySelectionRequest, message: String) {
    if (request.isSystemInitiated) {
        PlaybackStateMachine.Logger.d { "event=quality_switch_toast_quiet source=${request.source} message=$message" }
        return
    }
    toaster.show(message)
}

/** 换画质落地的提示。 */
internal fun PlaybackStateMachine.showQualitySwitchedToast(request: PlaybackQualitySelectionRequest, qualityLabel: String) {
    showQualitySwitchToast(request, "清晰度已切换至$qualityLabel")
}

/** 认领切到 [targetCode] 这一档的失败提示：同一目标只提示一次，认领过则为 false。 */
internal fun PlaybackStateMachine.claimQualitySwitchToast(targetCode: String?): Boolean {
    // getAndSet swaps in the new target and compares it with the old one. Two claims for the same
    // code in a row return true, then false; a different code in between makes the next claim true
    // again. Null counts as a target like any other.
    return qualitySwitchToastClaim.getAndSet(targetCode) != targetCode
}

/**
 * 自动清晰度控制器发起的切换落地：记下切换前的 playable 与画质，新画质出错时可退回去。
 * [playing] 是落地前的状态（选中档仍是原画质）。
 */
internal fun PlaybackStateMachine.onSystemQualitySwitchLanded(
    request: PlaybackQualitySelectionRequest,
    playing: PlaybackState.Playing,
    generation: Long,
    previousPlayable: Playable,
) {
    // User-picked switches leave the guard untouched.
    if (!request.isSystemInitiated) return
    // Read from the pre-landing state, so this is the quality being switched away from.
    val previous = playing.selectedQuality
    autoQualityErrorGuard.value = AutoQualityErrorGuard.Landed(
        selection = playing.selection,
        generation = generation,
        previousPlayable = previousPlayable,
        previousQualityCode = previous.quality.code,
        previousQualityLabel = previous.quality.label,
        previousUrlExpiresAtEpochMs = previous.urlExpiresAtEpochMs,
    )
}

/** 切到超高清（2160 及以上）等首帧超时、退回原画质时的说明；其他画质为 null。 */
internal fun uhdSwitchTimeoutHint(target: VideoQualityUi, previousQualityLabel: String): String? =
    if (parseQualityRank(target.code) >= 2160) {
        "${target.label}加载较慢，已为您切回$previousQualityLabel"
    } else {
        // A quality below rank 2160, such as 1080, gets no hint.
        null
    }

/**
 * 软切换（含退回）超时后的兜底：在 [resumeAtMs] 用原画质的 playable 重新起播，结束这次切换。
 * 已给过超高清说明时不再提示失败。
 */
internal suspend fun PlaybackStateMachine.restartOriginalQualityAfterSwitchTimeout(
    state: ChangeableState<PlaybackState.Playing>,
    outcome: PlaybackQualitySelectionOutcome.Success,
    softSwitch: PlaybackQualitySoftSwitch,
    resumeAtMs: Long,
): ChangedState<PlaybackState> {
    val playing = state.snapshot
    val request = outcome.request
    val selection = playing.selection
    // The order is: stop the player, forget the source-rejection decision, then start the previous
    // playable at resumeAtMs. That start yields the new playback generation.
    onStopPlayer(selection.episodeName, selection.episodeNum)
    forgetSourceRejectedDecision()
    val generation = playWithKnownStart(selection, softSwitch.previousPlayable, resumeAtMs)
    // Pause and seek come after the start, so they act on the restarted playable.
    if (outcome.resumePaused) {
        onPausePlayer(selection.episodeName, selection.episodeNum)
    }
    if (resumeAtMs > 0L) {
        onSkipTo(resumeAtMs)
    }
    if (!softSwitch.uhdTimeoutHinted) {
        showQualitySwitchToast(request, PlaybackStateMachine.qualitySwitchFailedToast(softSwitch.previousQualityLabel))
    }
    request.loginRetryRequest?.let(onLoginRetryFinished::invoke)
    return state.mutate {
        // The identity check leaves the state unchanged if another selection outcome replaced this
        // one during the restart, even though the player has already been restarted.
        if (qualitySelectionOutcome !== outcome) {
            this
        } else {
            // firstFrameRendered is reset because the restarted playable has not rendered yet.
            // Clearing the outcome and qualitySwitchApplying ends the switch.
            copy(
                currentPlayable = softSwitch.previousPlayable,
                playbackGeneration = generation,
                continueWatchingResolution = ContinueWatchingResolution.Completed,
                firstFrameRendered = false,
                pendingMembershipQuality = null,
                qualitySelectionOutcome = null,
                qualitySwitchApplying = null,
            )
        }
    }
}
