/*
 * Handles an account session change for the active episode: clears the pinned danmaku, then
 * invalidates danmaku state for the new session and dismisses any danmaku report.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.invalidateForAccountSession

internal fun EpisodeViewModel.danmakuAccountSessionSpec(
    state: ChangeableState<EpisodeState.Active>,
    action: EpisodeAction.InternalDanmakuAccountSessionChanged,
): ChangedState<out EpisodeState> {
    // Uses the snapshot from before mutate, so it sees the old session's state.
    poseClearPinnedDanmaku(state.snapshot)
    return state.mutate {
        copy(
            danmaku = danmaku.invalidateForAccountSession(action.accountSession),
            danmakuReport = danmakuReport.dismiss(),
        )
    }
}
