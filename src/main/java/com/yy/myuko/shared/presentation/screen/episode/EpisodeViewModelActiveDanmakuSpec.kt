/*
 * Handles a reload of the active episode: refetches recommendations in the background when there
 * are none, then refreshes engagement, dispatching each action it produces.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.core.system.launchInBackground
import com.yy.myuko.shared.presentation.screen.episode.statemachine.refreshVideoEngagementOnReload

internal suspend fun EpisodeViewModel.danmakuActiveSpec(active: EpisodeState.Active) {
    logger.i { "离线本地详情待升级,点播放/重试触发整页重载并保留播放意图" }
    if (active.recommendations.isEmpty()) {
        // The id is read before launching, so the background reload targets this video.
        val id = active.videoId
        dispatchAction(EpisodeAction.RecommendationsReloading)
        launchInBackground { reloadRecommendations(id) }
    }
    refreshVideoEngagementOnReload(active, detailNetworkOnline) { dispatchAction(it) }
}
