/*
 * Retries loading for the active episode. It first refetches recommendations and refreshes
 * engagement, then applies the first reset that matches: a full reload for an errored or
 * remote-unavailable detail, an upgrade reload when allowed, or a catalog reload after a catalog
 * error.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.core.system.launchInBackground
import com.yy.myuko.shared.presentation.screen.episode.statemachine.refreshVideoEngagementOnReload

internal suspend fun EpisodeViewModel.retryLoadSpec(
    state: ChangeableState<EpisodeState.Active>,
    action: EpisodeAction.RetryLoad,
): ChangedState<out EpisodeState> {
    val selection = state.snapshot.selection
    val detailLowerFailed = state.snapshot.isDetailLowerHalfLoadFailed
    val upgradeReload = state.snapshot.isRemoteUpgradeReloadAllowed
    // Recommendations are refetched only when empty and either the lower half of detail failed or
    // an upgrade reload is allowed.
    if ((detailLowerFailed || upgradeReload) && state.snapshot.recommendations.isEmpty()) {
        val id = state.snapshot.videoId
        dispatchAction(EpisodeAction.RecommendationsReloading)
        launchInBackground { reloadRecommendations(id) }
    }
    refreshVideoEngagementOnReload(state.snapshot, detailNetworkOnline) { dispatchAction(it) }
    val detail = state.snapshot.videoDetail
    val resourceError = detail as? VideoDetailState.Error
    // On a detail error, reset to Loading with the error's own video id, clearing catalog and
    // playback.
    if (resourceError != null) {
        return state.mutate {
            copy(
                videoDetail = VideoDetailState.Loading(resourceError.videoId),
                playCatalog = PlayCatalogState.Idle,
                playback = PlaybackState.Idle(selection),
            )
        }
    }
    val resourceSuccess = detail as? VideoDetailState.Success
    if (resourceSuccess == null) return state.noChange()
    // A success without remote data is reloaded the same way, using the snapshot's video id.
    if (resourceSuccess.remoteUnavailable) {
        val id = state.snapshot.videoId
        return state.mutate {
            copy(
                videoDetail = VideoDetailState.Loading(id),
                playCatalog = PlayCatalogState.Idle,
                playback = PlaybackState.Idle(selection),
            )
        }
    }
    if (state.snapshot.isRemoteUpgradeReloadAllowed) {
        // A retryable playback error is passed to reloadForRemoteUpgrade as keepPlayback, so the
        // play intent can survive.
        val keepPlayback = state.snapshot.playback is PlaybackState.Error.Retryable
        val catalogFailedOnDetail = state.snapshot.isLocalBuiltDetailCatalogLoadFailed
        logger.i { "离线本地详情待升级,整页重载 keepPlayIntent=$keepPlayback catalogFailed=$catalogFailedOnDetail" }
        return state.mutate {
            // Rechecks the flag on the current state inside mutate, since that state may differ
            // from the snapshot.
            if (this.isRemoteUpgradeReloadAllowed) {
                reloadForRemoteUpgrade(keepPlayback)
            } else {
                this
            }
        }
    }
    val catalog = state.snapshot.playCatalog
    // From here only a catalog error is retried; any other catalog state is left alone.
    if (catalog !is PlayCatalogState.Error) return state.noChange()
    val uiModel = resourceSuccess.detail
    val defaultPlayerCode = uiModel.defaultPlayerCode ?: return state.noChange()
    // 初始播放源仍在可用线路中时优先沿用,否则回默认
    val initialCode = state.snapshot.initialPlayerCode
    val retryPlayerCode = if (initialCode != null && initialCode in uiModel.availablePlayerCodes)
        initialCode else defaultPlayerCode
    // The retry starts with no previous catalog or active code, unlike refreshPlayCatalogSpec,
    // which keeps both.
    return state.mutate {
        copy(
            playCatalog = PlayCatalogState.Loading(
                videoId = catalog.videoId,
                loadingPlayerCode = retryPlayerCode,
                availablePlayerCodes = resourceSuccess.detail.availablePlayerCodes,
                catalog = null,
                previousActivePlayerCode = null,
            ),
            playback = PlaybackState.Idle(selection),
        )
    }
}
