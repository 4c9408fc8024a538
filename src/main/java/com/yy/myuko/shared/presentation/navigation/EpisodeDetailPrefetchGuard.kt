package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavGuard
import com.yy.myuko.core.ui.navigation.NavRouter
import com.yy.myuko.shared.domain.video.VideoDetailSnapshotRepository
import com.yy.myuko.shared.domain.video.VideoRepository
import com.yy.myuko.shared.presentation.screen.episode.DetailEpisodesPrefetch
import com.yy.myuko.shared.presentation.screen.episode.DetailRecommendationsPrefetch

/**
 * Starts the detail page's loads while the push to [EpisodeRouter] runs: the detail with its
 * lines, the start line's episode catalog and the similar titles, so the page takes them from the
 * prefetch slots. It never stops a navigation. [snapshotRepository] tells the perf line whether the
 * page opens on a kept snapshot of the video.
 */
internal class EpisodeDetailPrefetchGuard(
    private val videoRepository: VideoRepository,
    private val episodesPrefetch: DetailEpisodesPrefetch? = null,
    private val recommendationsPrefetch: DetailRecommendationsPrefetch? = null,
    private val snapshotRepository: VideoDetailSnapshotRepository? = null,
) : NavGuard {
    override fun shouldProceed(route: NavRouter): Boolean {
        if (route !is EpisodeRouter) return true
        videoRepository.prefetchVideoDetailWithPlayers(route.videoId)
        episodesPrefetch?.prefetch(route.videoId)
        recommendationsPrefetch?.prefetch(route.videoId)
        episodePerfLogger.i {
            "event=nav_prefetch videoId=${route.videoId} episodes=${episodesPrefetch != null} " +
                "recs=${recommendationsPrefetch != null} snapshot=${snapshotRepository?.peekFirstFrame(route.videoId) != null}"
        }
        return true
    }
}
