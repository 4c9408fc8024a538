/*
 * Handles a playing episode whose source was rejected after a renewal: it waits briefly, checks
 * whether playback actually stalled, and if so sends a synthetic remote IO error through the
 * shared recovery policy. The resulting decision is then refined by the auto-quality guard, which
 * can revert an in-flight or landed automatic quality switch, fail the source, or re-resolve the
 * address once. Two claim calls keep one source rejection from being settled twice, and one
 * expired-address re-resolve from being repeated for the same episode.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.feature.videoplayer.player.PlayerErrorKind
import com.yy.myuko.shared.domain.playback.model.ResolvedParseMode
import com.yy.myuko.shared.presentation.screen.episode.PlaybackRetryContext
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause
import kotlinx.atomicfu.update
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.delay

/**
 * Returns noChange unless the state ends in a revert, an Error state or an AccessPending retry;
 * the snapshot is read as it was before the suspension, so state changes made during the delay are
 * not seen here.
 */
internal suspend fun PlaybackStateMachine.sourceRejectedGrace(state: ChangeableState<PlaybackState.Playing>): ChangedState<out PlaybackState> {
    if (!state.snapshot.sourceRejectedAfterRenew) return state.noChange()
    // Negative player positions are clamped to zero so the progress comparison below stays
    // meaningful.
    val start = onGetCurrentPosition().coerceAtLeast(0L)
    // 给播放器 3s 缓冲/重连窗口。
    delay(3_000)
    val end = onGetCurrentPosition().coerceAtLeast(0L)
    // 播放进度推进超过 500ms 视为已恢复，继续播放，不做处理。
    if (end > start + 500L) {
        PlaybackStateMachine.Logger.i { "Playing.SourceRejected grace: moved $start -> $end recovery=${onGetRecoveryPosition()}, keep playing" }
        return state.noChange()
    }
    // 播放器处于暂停时进度不动属正常，不处理。
    if (isPlayerPaused()) return state.noChange()
    // 该源已决策过，重复事件直接 noChange。
    if (sourceRejectedDecision.value == sourceRejectedKey(state.snapshot)) return state.noChange()
    // 构造一次远端播放器 IO 错误交给统一恢复策略决策，状态码取最近一次被拒记录。
    val error = PlaybackFailure.RemotePlayer(
        kind = PlayerErrorKind.Io,
        message = "当前播放源暂时无法播放，请换个播放源试试",
        httpStatusCode = lastSourceRejectedStatus.value,
    )
    // The stalled position, not the start position, is used as the recovery point for the policy
    // decision.
    val retryContext = recoveryContextOf(state.snapshot, end)
    val sourceRecoveryDecision = decidePlaybackRecovery(error, retryContext)
    PlaybackStateMachine.Logger.i { "Playing.SourceRejected grace: stuck at $end recovery=${onGetRecoveryPosition()}, decision=${sourceRecoveryDecision::class.simpleName}" }
    // The claim runs only for decisions that settle the rejection; if another path has already
    // claimed this source key, the claim fails and this grace result is dropped.
    if (settlesSourceRejection(sourceRecoveryDecision) &&
        !claimSourceRejectedDecision(sourceRejectedKey(state.snapshot))
    ) {
        // 该源已由其它路径结算，本次丢弃。
        PlaybackStateMachine.Logger.i { "Playing.SourceRejected grace: player error already decided, ignored" }
        return state.noChange()
    }
    // 只有系统触发的画质切换正在提交时，才记为在途软切换。
    val inflight = state.snapshot.qualitySwitchApplying
    // An automatic soft switch is tracked only when a switch commit is in progress, carries a soft
    // switch and was started by the system; a user-initiated commit still counts as an in-flight
    // commit.
    val inflightSoft = inflight?.softSwitch?.takeIf { inflight.request.isSystemInitiated }
    val guard = autoQualityErrorGuardFor(state.snapshot)
    val autoQualityAction = decideAutoQualityErrorAction(
        decision = sourceRecoveryDecision,
        guardTracked = inflightSoft != null,
        guardHasInflightCommit = inflight != null,
        decisionGuard = guard,
        landedRevertPlayable = guard is AutoQualityErrorGuard.Landed &&
            isAutoRevertPlayableUsable(guard.previousPlayable, guard.previousUrlExpiresAtEpochMs),
    )
    if (autoQualityAction != AutoQualityErrorAction.None) {
        PlaybackStateMachine.Logger.w {
            "event=auto_quality_error trigger=source_rejected_grace action=$autoQualityAction " +
                "decision=${sourceRecoveryDecision::class.simpleName} episode=${decodeRetryKey(state.snapshot.selection)}"
        }
    }
    return when (autoQualityAction) {
        AutoQualityErrorAction.RevertInFlight -> {
            // 回滚仍在提交中的自动软切换。
            val tracked = inflight!!
            val softSwitch = inflightSoft!!
            revertAutoSwitchInFlight(state, tracked, softSwitch, end)
        }

        AutoQualityErrorAction.RevertLanded -> {
            // 回滚已落定的自动切换。
            val landed = guard as AutoQualityErrorGuard.Landed
            revertLandedAutoSwitch(state, landed, end)
        }

        AutoQualityErrorAction.FailWithoutResolve, AutoQualityErrorAction.None -> {
            // FailWithoutResolve 直接按源失败处理，否则沿用恢复策略的决策。
            val mapped = if (autoQualityAction == AutoQualityErrorAction.FailWithoutResolve) {
                RecoveryDecision.Fail.Source("当前播放源暂时无法播放，请换个播放源试试")
            } else {
                sourceRecoveryDecision
            }
            when (mapped) {
                is RecoveryDecision.Fail -> {
                    // 失败前清除回滚重启记录，停播后进入 Error。
                    slowStartStepLedger.clearRevertRestart(decodeRetryKey(state.snapshot.selection))
                    // The failure resume point comes from the recovery position, not from the
                    // sampled end position.
                    val failPosition = onGetRecoveryPosition().coerceAtLeast(0L)
                    onStopPlayer(
                        state.snapshot.selection.episodeName,
                        state.snapshot.selection.episodeNum
                    )
                    state.override {
                        toErrorState(
                            fail = mapped,
                            selection = selection,
                            context = PlaybackRetryContext(
                                targetQuality = selectedQuality.quality,
                                startWith = failPosition,
                                playbackSpeed = playbackSpeed,
                                aspectRatioMode = aspectRatioMode,
                                skipLocal = skipLocal,
                                allowServerPlaylist = allowServerPlaylist &&
                                    parseMode != ResolvedParseMode.ServerSide,
                            ),
                        )
                    }
                }

                RecoveryDecision.ReResolve -> {
                    // 仅地址过期被拒且本集尚未重取过时，重新取址一次。
                    if (!expiredRejectionReResolve(error, retryContext) ||
                        !claimExpiredRejectionReResolve(decodeRetryKey(state.snapshot.selection))
                    ) {
                        state.noChange()
                    } else {
                        val key = decodeRetryKey(state.snapshot.selection)
                        // Recording the episode key marks it as already re-resolved for the other
                        // retry paths.
                        reResolvedEpisodes.update { it + key }
                        val reResolvePosition = onGetRecoveryPosition().coerceAtLeast(0L)
                        PlaybackStateMachine.Logger.w {
                            "event=expired_rejection_reresolve via=grace episode=$key status=${error.httpStatusCode} " +
                                "position=$reResolvePosition checkpoint=${retryContext.sourceRecoveryCheckpointMs} 地址过期被拒 ⇒ 重新取址一次"
                        }
                        // 停播后以 Retry 原因进入 AccessPending 重新解析。
                        onStopPlayer(
                            state.snapshot.selection.episodeName,
                            state.snapshot.selection.episodeNum
                        )
                        // The ad-gate skip is computed from the current selection before the
                        // player state is replaced.
                        val skipAdGate = canRecoverySkipAdGate(state.snapshot.selection)
                        state.override {
                            PlaybackState.AccessPending(
                                selection = selection,
                                targetQuality = selectedQuality.quality,
                                startWith = reResolvePosition,
                                playbackSpeed = playbackSpeed,
                                aspectRatioMode = aspectRatioMode,
                                skipLocal = skipLocal,
                                allowServerPlaylist = allowServerPlaylist &&
                                    parseMode != ResolvedParseMode.ServerSide,
                                sourceRecoveryCheckpointMs = stampRecoveryCheckpoint(reResolvePosition),
                                cause = ResolveCause.Retry,
                                recoverySkipAdGate = skipAdGate,
                            )
                        }
                    }
                }

                else -> state.noChange()
            }
        }
    }
}
