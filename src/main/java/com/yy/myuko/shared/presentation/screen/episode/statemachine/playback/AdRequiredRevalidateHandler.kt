/*
 * Moves an AdRequired state to the watch-ad access-pending state when a revalidation signal
 * arrives, logging the error's cause first.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState.Error.AdRequired

/**
 * 登录 / 会员状态变化 → 静默重新校验 [AdRequired]：在终态上用 `override` 转入 [toWatchAdAccessPending]（第二个参数为 true）。
 */
internal class AdRequiredRevalidateHandler() {
    suspend operator fun invoke(
        state: ChangeableState<AdRequired>,
        unit: Unit,
    ): ChangedState<PlaybackState> {
        PlaybackStateMachine.Logger.i { "AdRequired: 登录/会员状态变化,静默重校验 cause=${state.snapshot.cause}" }
        // override is used rather than mutate because the result is a different PlaybackState.
        // Unlike the watch-ad handler, this call passes true.
        return state.override {
            toWatchAdAccessPending(true)
        }
    }
}
