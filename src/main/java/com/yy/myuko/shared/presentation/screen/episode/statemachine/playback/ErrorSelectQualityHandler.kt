/*
 * Handles a user's quality pick while playback is in Error. Only user-initiated picks are acted
 * on, and only on an Error.Source that has a selection and an option with a matching, non-VIP
 * quality; every other case returns noChange. Both accepted paths first reset the owner's shared
 * quality bookkeeping: auto-downgrade, decode-failure and slow-start records, auto mode, pick
 * counter and saved quality. During offline wait the pick is only recorded inside Error.Source.
 * Otherwise the state moves to AccessPending so the episode is re-resolved at the new quality.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause
import com.yy.myuko.shared.presentation.screen.episode.isOfflineWait
import com.yy.myuko.shared.presentation.screen.episode.mapper.toDomain
import com.yy.myuko.shared.presentation.screen.episode.offlineWaitPickedTip

internal class ErrorSelectQualityHandler(
    private val owner: PlaybackStateMachine,
) : suspend (ChangeableState<PlaybackState.Error>, PlaybackAction.SelectQuality) -> ChangedState<out PlaybackState> {
    override suspend fun invoke(
        state: ChangeableState<PlaybackState.Error>,
        action: PlaybackAction.SelectQuality
    ): ChangedState<out PlaybackState> {
        // 系统发起或保留偏好的切档请求不在 Error 状态处理
        if (action.request.isSystemInitiated || action.request.keepPreference) {
            return state.noChange()
        }
        // 仅处理 Error.Source：需有原选集，且目标档位在可选列表中
        val errorState = state.snapshot as? PlaybackState.Error.Source ?: return state.noChange()
        val selection = errorState.selection ?: return state.noChange()
        // Options are matched by code, so the option's own quality object is used afterwards,
        // supplying isVipOnly and display, rather than the action's quality.
        val target = errorState.qualityOptions.firstOrNull { it.quality.code == action.quality.code }
            ?: return state.noChange()
        if (target.quality.isVipOnly) {
            // VIP 档位锁定，忽略
            PlaybackStateMachine.Logger.i { "Error.SelectQuality ${target.quality.code} locked, ignored" }
            return state.noChange()
        }
        val targetQuality = target.quality
        // 离线等待：留在 Error.Source 内记录所选档位；否则落 AccessPending 按新档位重试
        if (errorState.isOfflineWait()) {
            val targetIndex = errorState.qualityOptions.indexOf(target)
            // Re-picking the already selected index returns before any side effect, so no toast is
            // shown and the pick counter is not bumped.
            if (targetIndex == errorState.selectedQualityIndex) return state.noChange()
            PlaybackStateMachine.Logger.i {
                "event=offline_wait_pick_quality to=${targetQuality.code} from=${errorState.retryContext.targetQuality?.code}"
            }
            // This is the same bookkeeping as the retry path below. Decode failure is forgotten
            // for the selection's player code and the target code. Auto mode is turned off before
            // restoreSavedQualityUnlessAuto is called.
            owner.qualityAutoDowngrade.onManualQualitySwitch()
            owner.forgetDecodeFailure(selection.playerCode, targetQuality.code)
            owner.forgetSlowStartDowngrade(selection)
            owner.autoQualityMode.value = false
            owner.userQualityPickCounter.incrementAndGet()
            owner.restoreSavedQualityUnlessAuto(targetQuality.toDomain())
            owner.toaster.show(offlineWaitPickedTip(targetQuality.display))
            // The state stays Error.Source, with only the selected quality index changed.
            return state.override {
                errorState.withOfflineWaitQualityPick(targetIndex)
            }
        }
        PlaybackStateMachine.Logger.i { "Error.SelectQuality -> ${targetQuality.code} ledger=${owner.decodeRetryLedger.value}" }
        // Unlike the offline branch, this path also forgets the source-rejected decision before
        // leaving Error.
        owner.qualityAutoDowngrade.onManualQualitySwitch()
        owner.forgetDecodeFailure(selection.playerCode, targetQuality.code)
        owner.forgetSlowStartDowngrade(selection)
        owner.autoQualityMode.value = false
        owner.userQualityPickCounter.incrementAndGet()
        owner.restoreSavedQualityUnlessAuto(targetQuality.toDomain())
        // 用户手动切档：撤销源被拒决策
        owner.forgetSourceRejectedDecision()
        owner.toaster.show("正在切换到${targetQuality.display}")
        val rc = errorState.retryContext
        // Evaluated before the override, so the owner is consulted once for this selection.
        val recoverySkipAdGate = owner.canRecoverySkipAdGate(selection)
        // forceResolve is always true and cause is always Retry. The Error's message and quality
        // options are not carried into AccessPending.
        return state.override {
            // Retries at the new quality with the old retry context, from its start position.
            PlaybackState.AccessPending(
                selection = selection,
                targetQuality = targetQuality,
                startWith = rc.startWith,
                playbackSpeed = rc.playbackSpeed,
                aspectRatioMode = rc.aspectRatioMode,
                forceResolve = true,
                skipLocal = rc.skipLocal,
                allowServerPlaylist = rc.allowServerPlaylist,
                cause = ResolveCause.Retry,
                recoverySkipAdGate = recoverySkipAdGate,
            )
        }
    }
}
