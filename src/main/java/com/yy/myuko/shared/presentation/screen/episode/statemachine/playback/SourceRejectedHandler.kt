/*
 * Handles a source rejection while playing. It records the HTTP status, then decides between
 * renewing the source and only flagging the rejection. The decision depends on the snapshot and on
 * machine.rejectedResourceRenewals, a map keyed by decodeRetryKey that persists across events. The
 * cap is read from that map before this event updates it. The handler then logs the decision. A
 * renewal registers itself in the map and replaces Playing with AccessPending. Otherwise it sets
 * sourceRejectedAfterRenew once.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import co.touchlab.kermit.Severity
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause
import kotlinx.atomicfu.update

/**
 * [PlaybackAction.SourceRejected]：Playing 中资源被拒。
 *
 * 满足以下全部条件时续期（override 回 [PlaybackState.AccessPending]，强制重新兑换）：
 *   1. 当前为远端资源（[Playable.Remote]）且本轮尚未自动重开；
 *   2. 同一资源的续期未封顶；
 *   3. 无自动画质错误守卫；
 *   4. 没有系统发起的画质切换正在应用；
 *   5. [shouldRenewRejectedSource] 判定可续期。
 * 否则对远端资源落 sourceRejectedAfterRenew 标记（已标记或非远端则 noChange）。
 */
internal class SourceRejectedHandler(
    private val machine: PlaybackStateMachine,
) : suspend (
    ChangeableState<PlaybackState.Playing>,
    PlaybackAction.SourceRejected,
) -> ChangedState<PlaybackState> {
    override suspend fun invoke(
        state: ChangeableState<PlaybackState.Playing>,
        action: PlaybackAction.SourceRejected,
    ): ChangedState<PlaybackState> {
        // The status is stored before any decision, so it is kept even when the handler returns
        // noChange.
        machine.lastSourceRejectedStatus.value = action.httpStatusCode
        // A negative resume position is clamped, so -500 becomes 0. The same value feeds
        // shouldRenewRejectedSource, startWith and the stamped checkpoint.
        val renewResumeMs = action.resumePositionMs.coerceAtLeast(0L)
        val attemptsByEpisode = machine.rejectedResourceRenewals.value
        // The record is read before this event's own update, so a resource's first rejection is
        // judged only against earlier renewals.
        val renewCap = sameResourceRenewCapped(
            attemptsByEpisode[decodeRetryKey(state.snapshot.selection)],
            action.rejectedResourceKey,
        )
        // The conditions short-circuit in order. The renewal recorded below caps a second renewal
        // of the same resource.
        val shouldRenew = state.snapshot.currentPlayable is Playable.Remote
                && !state.snapshot.autoReopened
                && !renewCap
                && machine.autoQualityErrorGuardFor(state.snapshot) == null
                && !(state.snapshot.qualitySwitchApplying?.request?.isSystemInitiated == true)
                && shouldRenewRejectedSource(
                    checkpointMs = machine.liveRecoveryCheckpoint(state.snapshot.sourceRecoveryCheckpointMs),
                    resumePositionMs = renewResumeMs,
                )
        // The log calls autoQualityErrorGuardFor again rather than reusing the decision's value.
        // resHash prints the key's hashCode as unsigned hex, so a hash of -1 shows as ffffffff.
        val rejected = PlaybackStateMachine.Logger
        val rejTag = rejected.tag
        val rejSeverity = Severity.Info
        if (rejected.config.minSeverity <= rejSeverity) {
            rejected.processLog(
                rejSeverity,
                rejTag,
                null,
                "Playing.SourceRejected status=${action.httpStatusCode} renew=$shouldRenew autoReopened=${state.snapshot.autoReopened} autoGuard=${machine.autoQualityErrorGuardFor(state.snapshot)?.let { it::class.simpleName }} autoApplying=${state.snapshot.qualitySwitchApplying?.request?.isSystemInitiated == true} sameResCapped=$renewCap resHash=${action.rejectedResourceKey?.hashCode()?.toUInt()?.toString(16)}",
            )
        }
        // A remote source without the flag gets it set. A second non-renewing rejection, or any
        // non-remote source, returns noChange.
        if (!shouldRenew) {
            return if (
                state.snapshot.currentPlayable is Playable.Remote &&
                !state.snapshot.sourceRejectedAfterRenew
            ) {
                state.mutate {
                    copy(
                        sourceRejectedAfterRenew = true,
                    )
                }
            } else {
                state.noChange()
            }
        }
        // 续期：按 retry key 登记本次被拒资源的续期记录（无新记录时保持原表）。
        machine.rejectedResourceRenewals.update { renewalsByKey ->
            afterRenew(renewalsByKey[decodeRetryKey(state.snapshot.selection)], action.rejectedResourceKey)
                ?.let { renewalsByKey + (decodeRetryKey(state.snapshot.selection) to it) }
                ?: renewalsByKey
        }
        // Computed for the current selection and passed on as recoverySkipAdGate.
        val trueGateReopen = machine.canRecoverySkipAdGate(state.snapshot.selection)
        // The state is replaced, not copied, with forceResolve=true and allowServerPlaylist=false,
        // and skipLocal carries over. The stamped checkpoint goes into sourceRecoveryCheckpointMs.
        // That is the field name this handler reads from Playing through liveRecoveryCheckpoint.
        return state.override {
            PlaybackState.AccessPending(
                selection = state.snapshot.selection,
                targetQuality = state.snapshot.selectedQuality.quality,
                startWith = renewResumeMs,
                playbackSpeed = state.snapshot.playbackSpeed,
                aspectRatioMode = state.snapshot.aspectRatioMode,
                forceResolve = true,
                skipLocal = state.snapshot.skipLocal,
                allowServerPlaylist = false,
                // 续期后从恢复检查点继续
                sourceRecoveryCheckpointMs = machine.stampRecoveryCheckpoint(renewResumeMs),
                cause = ResolveCause.Retry,
                recoverySkipAdGate = trueGateReopen,
            )
        }
    }
}
