/*
 * Handles a failed line-switch fallback while in Error. It logs the failure, clears the
 * selection's revert-restart mark in the owner's slow-start ledger, and replaces the state with
 * Error.Source carrying the action's message.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackRetryContext
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/**
 * Error 态收到 `LineSwitchFallbackFailed`：记录日志、清除该选集的回退重启标记，
 * 并以该消息 override 成 Error.Source（沿用原有重试上下文）。
 */
internal class ErrorLineSwitchFallbackFailedHandler(
    private val owner: PlaybackStateMachine,
) : suspend (ChangeableState<PlaybackState.Error>, PlaybackAction.LineSwitchFallbackFailed) -> ChangedState<out PlaybackState> {
    override suspend fun invoke(
        state: ChangeableState<PlaybackState.Error>,
        action: PlaybackAction.LineSwitchFallbackFailed
    ): ChangedState<out PlaybackState> {
        // The snapshot is read once, so the log, the ledger key and the new state all use the same
        // selection.
        val sourceState = state.snapshot
        PlaybackStateMachine.Logger.w {
            "event=line_switch_fallback_failed episode=${sourceState.selection?.episodeName} state=error"
        }
        // 清除该选集的回退重启标记
        sourceState.selection?.let { owner.slowStartStepLedger.clearRevertRestart(decodeRetryKey(it)) }
        // The retry context carries over only from an Error.Retryable state; any other Error
        // subtype gets a default PlaybackRetryContext.
        return state.override {
            PlaybackState.Error.Source(
                selection = sourceState.selection,
                message = action.message,
                retryContext = (sourceState as? PlaybackState.Error.Retryable)?.retryContext
                    ?: PlaybackRetryContext(),
            )
        }
    }
}
