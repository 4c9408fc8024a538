/*
 * Folds a dispatched favorite result into the active episode state, with the same video check as
 * the episode-item like reducer.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.season.SEASON_ISOLATION_ENABLED

internal fun applyFavoriteApplied(
    state: ChangeableState<EpisodeState.Active>,
    applied: EpisodeAction.InternalFavoriteApplied,
): ChangedState<EpisodeState> =
    state.mutate {
        // 季度隔离开启时，丢弃属于其他视频的回派结果
        if (SEASON_ISOLATION_ENABLED && videoId != applied.videoId) {
            // Keeps the state untouched, so a stale result for another video cannot overwrite this
            // video's favorite flag.
            this
        } else {
            withFavoriteApplied(
                isFavorited = applied.isFavorited,
                favoriteId = applied.favoriteId,
                base = applied.base,
            )
        }
    }
