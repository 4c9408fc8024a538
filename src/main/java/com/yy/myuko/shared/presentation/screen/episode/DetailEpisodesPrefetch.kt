/*
 * Warms the episode catalog of the line a detail page will open on, before the page loads.
 * prefetch runs on its own supervisor scope, so one failed launch does not cancel the others. It
 * gets the detail from the snapshot or from the detail prefetch, picks the starting line with
 * startPlayerCode, and hands the video id and code to the catalog repository.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.playback.PlayCatalogRepository
import com.yy.myuko.shared.domain.playback.PlayerSelectionRepository
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.video.VideoDetailSnapshotRepository
import com.yy.myuko.shared.domain.video.VideoRepository
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private val detailEpisodesPrefetchLog = logger("EpisodesPrefetch")

/**
 * 进入详情前预拉起播线路的剧集目录：线路列表取自详情快照（没有时等详情预拉的结果），
 * 线路按起播顺序挑（播放历史的线路 → 记住的线路 → 默认线路 → 第一条），再交给
 * [PlayCatalogRepository.prefetchPlayerSources]，详情页加载目录时从预拉槽取走。
 *
 * 三个仓库都是懒取，首次预拉时才从 Koin 解析。
 */
class DetailEpisodesPrefetch(
    private val videoRepository: VideoRepository,
    private val playCatalogRepositoryProvider: Lazy<PlayCatalogRepository>,
    private val snapshotRepository: VideoDetailSnapshotRepository?,
    private val qualityLoaderProvider: Lazy<PlayerSelectionRepository>,
    private val playHistoryRepositoryProvider: Lazy<PlayHistoryRepository>,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {

    /** 在后台预拉 [videoId] 起播线路的目录；没有详情或没有线路时什么也不做。 */
    fun prefetch(videoId: String) {
        scope.launch {
            // The snapshot's first frame is tried first; the detail prefetch is awaited only when
            // the snapshot repository or its detail is missing.
            val detail = snapshotRepository?.peekFirstFrame(videoId)?.detail
                ?: videoRepository.awaitPrefetchedVideoDetail(videoId)
            if (detail == null) {
                detailEpisodesPrefetchLog.i { "event=episodes_prefetch_skip videoId=$videoId reason=no_detail" }
                return@launch
            }
            val code = startPlayerCode(detail)
            if (code == null) {
                detailEpisodesPrefetchLog.i { "event=episodes_prefetch_skip videoId=$videoId reason=no_player" }
                return@launch
            }
            playCatalogRepositoryProvider.value.prefetchPlayerSources(videoId, code)
        }
    }

    /** The line the detail page opens on, in the order of its initial load; local-only lines are not fetched. */
    private suspend fun startPlayerCode(detail: VideoDetailWithPlayers): String? {
        val codes = detail.players.filterNot { it.isLocalOnly }.map { it.code }
        if (codes.isEmpty()) return null
        // Lookup failures become null, so a failing repository drops only its own candidate.
        val history = playHistoryRepositoryProvider.value.getHistoryByVideo(detail.id).getOrNull()
        val remembered = qualityLoaderProvider.value.getPlayerCode(detail.id).getOrNull()
        // Candidates come in priority order, followed by every line as a fallback, and the first
        // one that is a fetchable line wins. For example, history "b" is not in codes, remembered
        // is null, default is "c" and codes are [a, c], so the result is "c".
        return (listOfNotNull(history?.playerCode, remembered, detail.defaultPlayerCode) + codes)
            .firstOrNull { it in codes }
    }
}
