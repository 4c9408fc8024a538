/*
 * Turns an episode pick into a switchEpisode call, passing the chosen episode, the SelectEpisode
 * switch reason and a notice built from the episode's name.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.cast.CastSwitchReason

internal suspend fun CastStateMachineSpec.selectEpisode(
    state: ChangeableState<CastState>,
    episode: CastAction.SelectEpisode,
): ChangedState<CastState> = switchEpisode(
    state,
    episode.episode,
    CastSwitchReason.SelectEpisode,
    "正在切换${episode.episode.episodeName}",
)
