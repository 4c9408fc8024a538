/*
 * Stores the ad episode given for the danmaku screen, and replaces the state only when the episode
 * differs.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdEpisode

internal suspend fun onAdEpisode(
    state: ChangeableState<DanmakuState>,
    episode: DanmakuAdEpisode,
): ChangedState<DanmakuState> {
    return state.mutate { setAdEpisode(episode, this) }
}

private fun setAdEpisode(
    episode: DanmakuAdEpisode,
    state: DanmakuState,
): DanmakuState {
    // An equal episode returns the same state instance, so no copy is made.
    if (state.adEpisode == episode) return state
    return state.copy(adEpisode = episode)
}
