/*
 * Handles the user's watch-ad action in AdRequired. It logs the snapshot's cause and replaces the
 * state with the result of toWatchAdAccessPending.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState.Error.AdRequired
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.PlaybackAction.WatchAdToContinue

/**
 * 用户在 [AdRequired] 终态点了"看广告" → 转入看广告的待校验态（[toWatchAdAccessPending]，使用默认参数）。
 */
internal class AdRequiredWatchAdHandler() {
    suspend operator fun invoke(
        state: ChangeableState<AdRequired>,
        action: WatchAdToContinue,
    ): ChangedState<PlaybackState> {
        val terminalState = state.snapshot
        PlaybackStateMachine.Logger.i { "AdRequired: 用户点看广告继续播放 cause=${terminalState.cause}" }
        // override lets the handler leave AdRequired for another PlaybackState. This call uses
        // default arguments, while the revalidate handler passes true.
        return state.override {
            toWatchAdAccessPending()
        }
    }
}
