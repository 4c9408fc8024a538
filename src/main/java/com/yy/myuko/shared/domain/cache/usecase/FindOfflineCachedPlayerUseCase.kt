/*
 * Looks up a completed, complete local cache for one episode so playback can switch to it offline.
 */
package com.yy.myuko.shared.domain.cache.usecase

import arrow.core.getOrElse
import com.yy.myuko.shared.domain.cache.model.CacheStatus
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.playback.model.VideoQuality

/** 断网时可改走的本地缓存：哪条线路、哪个清晰度、哪个分片。 */
data class OfflineCachedRoute(
    val playerCode: String,
    val playerName: String,
    val quality: VideoQuality,
    val partId: Long,
)

/** 某视频某集已缓存完成且完整的一份，供离线时切过去播；没有时为 null。 */
class FindOfflineCachedPlayerUseCase(
    private val repository: CachedPlayRepository,
) {
    suspend operator fun invoke(videoId: String, episodeNum: Int): OfflineCachedRoute? {
        // A non-numeric videoId yields null rather than an error.
        val id = videoId.toLongOrNull() ?: return null
        // A failed read is treated like having no caches. The first matching entry in repository
        // order wins, whatever its quality or line.
        return repository.listCachesByVideo(id).getOrElse { emptyList() }
            .firstOrNull { it.episodeNum == episodeNum && it.status == CacheStatus.COMPLETED && !it.isIncomplete }
            ?.let { OfflineCachedRoute(it.playerCode, it.playerName, it.quality, it.partId) }
    }
}
