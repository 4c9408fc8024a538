/*
 * Reduces InternalVideoLikeApplied by writing the optimistic liked flag and its base into the
 * active state through withVideoLikeApplied.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.season.SEASON_ISOLATION_ENABLED

internal fun videoLikeAppliedReducer(
    state: ChangeableState<EpisodeState.Active>,
    applied: EpisodeAction.InternalVideoLikeApplied,
): ChangedState<EpisodeState> =
    state.mutate {
        // 跨 videoId 防护：`SEASON_ISOLATION_ENABLED=false` 时跳过检查
        if (SEASON_ISOLATION_ENABLED && videoId != applied.videoId) this
        else withVideoLikeApplied(
            isLiked = applied.isLiked,
            base = applied.base,
        )
    }
