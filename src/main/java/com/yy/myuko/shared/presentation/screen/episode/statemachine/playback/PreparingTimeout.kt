/*
 * Ends a Preparing phase that has outlasted the startup cap. It checks the cap, records it, and
 * releases the player and any pending login retry. Only then does it swap the state for a
 * retryable error.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackLoginRequest
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/**
 * 装卡态计时器到点：判据见 [PlaybackStateMachine.preEngineStartupCapDue]。
 *
 * 到点后记一次落地([PlaybackStateMachine.landPreEngineStartupCap])、停播放器、
 * 结束挂起的登录重试请求，并用 `override {}` 转成「加载超时」错误态。
 *
 * [elapsedMs] 为 [PlaybackState.Preparing] 已开时长(毫秒)。
 */
internal class PreparingTimeout(private val machine: PlaybackStateMachine) {

    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Preparing>,
        elapsedMs: Long,
    ): ChangedState<out PlaybackState> {
        val snapshot = state.snapshot
        // The same decoded key feeds both the due check and the landing record, so the two always
        // judge the same retry.
        val key = decodeRetryKey(snapshot.selection)

        // Until the cap is due, every tick returns noChange and the Preparing state stays
        // untouched.
        if (!machine.preEngineStartupCapDue(key, elapsedMs)) return state.noChange()

        machine.landPreEngineStartupCap(key, elapsedMs, "preparing", snapshot.selection)

        machine.onStopPlayer(snapshot.selection.episodeName, snapshot.selection.episodeNum)
        // The login retry is finished only when one is pending; a null request skips the call.
        snapshot.loginRetryRequest?.let { machine.onLoginRetryFinished(it) }

        // override is used instead of mutate because the result is a different PlaybackState
        // subtype, built from the snapshot taken before the player was stopped.
        return state.override {
            toErrorState(RecoveryDecision.Fail.Playback("加载超时，点击重试"), snapshot)
                .withAutoReopen(null, true, true)
        }
    }
}
