/*
 * Handles the player's first-frame report while in Playing, in two phases. First it updates shared
 * machine state: rendered quality, the Reverted guard's render time, the tap budget, the resolve
 * chain and the startup window. Then it decides whether the Playing snapshot itself must change.
 * The first phase runs before the duplicate check, so it runs on every report. Only when the
 * snapshot still holds a pending auto-reopen or quality-switch commit, or the frame was not yet
 * marked, does it mutate the state.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import co.touchlab.kermit.Severity
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import kotlinx.atomicfu.update

/**
 * [PlaybackAction.ReportFirstFrameRendered]：播放器渲染出首帧。记录渲染画质，为匹配的
 * [AutoQualityErrorGuard.Reverted] 记下渲染时间，清理启动相关的预算与启动窗口，并把
 * [PlaybackState.Playing.firstFrameRendered] 记真。
 *
 * 已渲染且无待落的自动重开过渡、也无切源提交时返回 noChange，避免重复更新。
 */
internal class FirstFrameRenderedHandler(
    private val machine: PlaybackStateMachine,
) : suspend (
    ChangeableState<PlaybackState.Playing>,
    PlaybackAction.ReportFirstFrameRendered,
) -> ChangedState<PlaybackState> {
    override suspend fun invoke(
        state: ChangeableState<PlaybackState.Playing>,
        action: PlaybackAction.ReportFirstFrameRendered,
    ): ChangedState<PlaybackState> {
        // This runs first on every report, including repeated ones that end in noChange below.
        machine.recordRenderedQuality(state.snapshot, action.qualityCode)
        // 同 selection、同代际且尚未记录时，为 Reverted 记下首帧渲染时间。
        machine.autoQualityErrorGuard.update { guard ->
            when {
                // Matching selection and generation leaves a guard from an earlier episode or
                // playback generation untouched. Requiring renderedAtMs == null keeps the first
                // timestamp when the report repeats.
                guard is AutoQualityErrorGuard.Reverted &&
                    guard.renderedAtMs == null &&
                    guard.selection == state.snapshot.selection &&
                    guard.generation == state.snapshot.playbackGeneration ->
                    guard.copy(renderedAtMs = machine.wallClockMs())
                else -> guard
            }
        }
        // Both budget calls run before the duplicate check, so a repeated first-frame report
        // repeats them as well.
        machine.slowStartStepLedger.clearTapBudget(decodeRetryKey(state.snapshot.selection))
        machine.resolveBudgets.endChain()
        // 当前 selection 的启动窗口已就绪：消费并清除。
        machine.playingStartupArm.value?.takeIf { it.first == decodeRetryKey(state.snapshot.selection) }
            ?.let { (key, elapsedMs) ->
                machine.consumeStartupWindow(key, elapsedMs)
                // Clearing the arm after consuming it means a later report for the same key does
                // not consume the window again.
                machine.playingStartupArm.value = null
            }
        // For example, autoReopened=true with autoReopenRendered=false gives true. Once the copy
        // below sets autoReopenRendered, it turns false.
        val needsAutoReopenClear = state.snapshot.autoReopened && !state.snapshot.autoReopenRendered
        val beforeSwitchCommitted = state.snapshot.qualityBeforeSwitch != null
        // 已真渲染且无待落过渡
        if (state.snapshot.firstFrameRendered && !needsAutoReopenClear && !beforeSwitchCommitted) {
            // For example, firstFrameRendered=true, autoReopened=true, autoReopenRendered=true and
            // qualityBeforeSwitch=null return here.
            return state.noChange()
        }
        if (needsAutoReopenClear || beforeSwitchCommitted) {
            val autoReopenGate = PlaybackStateMachine.Logger
            val autoReopenTag = autoReopenGate.tag
            val autoReopenSeverity = Severity.Info
            // The message string is built only when the logger's minimum severity lets Info
            // through.
            if (autoReopenGate.config.minSeverity <= autoReopenSeverity) {
                autoReopenGate.processLog(
                    autoReopenSeverity,
                    autoReopenTag,
                    null,
                    "event=auto_reopen_first_frame autoReopened=${state.snapshot.autoReopened} beforeSwitch=$beforeSwitchCommitted",
                )
            }
        }
        return state.mutate {
            // This reads the snapshot's qualityBeforeSwitch before the copy below resets it to
            // null.
            if (qualityBeforeSwitch != null) {
                // 切源后首帧：让该画质的预加载失效。
                machine.onInvalidatePreloadForQuality(
                    selectedQuality.quality,
                    selection,
                    "full_restart_first_frame",
                )
            }
            // 保留已有的渲染时间；否则仅在自动重开时记录当前时间。
            val containerLeavePlayingAtMs = autoReopenRenderedAtMs
                ?: machine.wallClockMs().takeIf { autoReopened }
            // With autoReopened=true and autoReopenRenderedAtMs=null, the current wall-clock time
            // is stored. With both false and null, it stays null. Setting qualityBeforeSwitch to
            // null lets the next report reach noChange.
            copy(
                firstFrameRendered = true,
                autoReopenRendered = autoReopenRendered || autoReopened,
                autoReopenRenderedAtMs = containerLeavePlayingAtMs,
                qualityBeforeSwitch = null,
            )
        }
    }
}
