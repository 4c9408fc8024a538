/*
 * Applies a favorite change from outside onto the active episode screen state. A change for
 * another video is ignored, and so is one that arrives while a local favorite toggle is still
 * pending. Otherwise the engagement toggles get the server state first, and favoriteState is then
 * updated unless it already matches.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.favorite.model.FavoriteChange

internal fun favoriteChangeReducer(
    model: EpisodeViewModel,
    state: ChangeableState<EpisodeState.Active>,
    change: FavoriteChange,
): ChangedState<EpisodeState> {
    if (change.videoId != state.snapshot.videoId) {
        return state.noChange()
    }
    // Returning here keeps an in-flight optimistic toggle from being overwritten, and leaves the
    // toggles' server record untouched too.
    if (model.engagementToggles.isFavoritePending(change.videoId)) {
        return state.noChange()
    }
    model.engagementToggles.onFavoriteServerState(
        videoId = change.videoId,
        isFavorited = change.isFavorited,
        favoriteId = change.favoriteId,
    )
    val current = state.snapshot.favoriteState
    // Compares against the normalised id: when current is unfavorited with a cleared id, a change
    // with isFavorited=false and favoriteId="f1" counts as the same, so nothing is emitted.
    val isSame = current.isFavorited == change.isFavorited &&
        current.favoriteId == if (change.isFavorited) change.favoriteId else ""
    if (isSame) {
        return state.noChange()
    }
    // Any change that gets this far also ends the favorite's loading flag.
    return state.mutate {
        copy(
            favoriteState = favoriteState.copy(
                isFavorited = change.isFavorited,
                isLoading = false,
                favoriteId = if (change.isFavorited) change.favoriteId else "",
            ),
        )
    }
}
