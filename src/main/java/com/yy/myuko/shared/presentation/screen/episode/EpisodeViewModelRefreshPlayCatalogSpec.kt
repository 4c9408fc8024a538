/*
 * Starts a play catalog reload for the active episode by moving the catalog to Loading and
 * resetting playback to Idle with the current selection. State stays unchanged unless detail
 * loaded successfully with data.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal fun EpisodeViewModel.refreshPlayCatalogSpec(
    state: ChangeableState<EpisodeState.Active>,
    action: EpisodeAction.RefreshPlayCatalog,
): ChangedState<out EpisodeState> {
    val detail = state.snapshot.videoDetail as? VideoDetailState.Success ?: return state.noChange()
    val videoDetail = detail.detail ?: return state.noChange()
    val selection = state.snapshot.selection
    val activeCode = state.snapshot.activePlayerCode
    // The active player code wins; without one the detail default is used, and if both are null
    // nothing changes.
    val playerCode = activeCode ?: videoDetail.defaultPlayerCode ?: return state.noChange()
    val loading = PlayCatalogState.Loading(
        videoId = videoDetail.id,
        loadingPlayerCode = playerCode,
        availablePlayerCodes = videoDetail.availablePlayerCodes,
        catalog = state.snapshot.currentCatalog,
        previousActivePlayerCode = activeCode,
    )
    return state.mutate {
        copy(
            playCatalog = loading,
            playback = PlaybackState.Idle(selection),
        )
    }
}
