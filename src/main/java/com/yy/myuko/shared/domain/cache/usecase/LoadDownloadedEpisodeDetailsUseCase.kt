/*
 * Builds the downloaded-episodes page for a video. Cache entries are read first, and a read
 * failure ends the call as LoadFailed. Watch progress and video meta are then merged in, and
 * neither can fail the call. Only completed entries appear, sorted by episode number, each paired
 * with a watch status.
 */
package com.yy.myuko.shared.domain.cache.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.cache.error.CacheError
import com.yy.myuko.shared.domain.cache.model.CacheStatus
import com.yy.myuko.shared.domain.cache.model.DownloadedEpisode
import com.yy.myuko.shared.domain.cache.model.DownloadedEpisodeDetails
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.playback.model.EpisodeWatchStatus
import com.yy.myuko.shared.domain.playback.repository.EpisodeWatchStateRepository

/**
 * 已下载剧集详情：某视频已缓存完成的各集（按集号排序），各带本机观看状态。
 * 观看进度读不到时各集按未观看显示，不算失败。
 */
class LoadDownloadedEpisodeDetailsUseCase(
    private val cachedPlayRepository: CachedPlayRepository,
    private val episodeWatchStateRepository: EpisodeWatchStateRepository,
) {
    suspend operator fun invoke(videoId: Long): Either<CacheError, DownloadedEpisodeDetails> {
        val caches = when (val read = cachedPlayRepository.listCachesByVideo(videoId)) {
            is Either.Left -> return Either.Left(CacheError.LoadFailed(read.value))
            is Either.Right -> read.value
        }
        // getOrNull turns a read failure into an empty map, so every episode falls back to
        // Unwatched. Duplicate episode numbers keep the last record.
        val watched = episodeWatchStateRepository.listByVideo(videoId).getOrNull().orEmpty()
            .associateBy { it.episodeNum }
        // A null meta gives an empty title and an empty cover URL.
        val meta = cachedPlayRepository.getVideoMeta(videoId)
        // Several completed entries for one episode, such as other lines or qualities, each appear
        // and share the same watch status.
        val episodes = caches
            .filter { it.status == CacheStatus.COMPLETED }
            .sortedBy { it.episodeNum }
            .map { cache ->
                DownloadedEpisode(
                    cache = cache,
                    watchStatus = watched[cache.episodeNum]?.status ?: EpisodeWatchStatus.Unwatched,
                )
            }
        return Either.Right(
            DownloadedEpisodeDetails(
                videoId = videoId,
                videoTitle = meta?.title.orEmpty(),
                coverUrl = meta?.coverUrl.orEmpty(),
                episodes = episodes,
            ),
        )
    }
}
