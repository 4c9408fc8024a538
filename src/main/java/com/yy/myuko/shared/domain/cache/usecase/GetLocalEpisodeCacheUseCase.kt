/*
 * Finds one cache entry by episode, line and quality. Status is not checked, so unfinished
 * downloads can match too.
 */
package com.yy.myuko.shared.domain.cache.usecase

import arrow.core.getOrElse
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.playback.model.VideoQuality

/** 某视频某集某清晰度在某线路下的本地缓存条目；没有或读取失败时为 null。 */
class GetLocalEpisodeCacheUseCase(
    private val repository: CachedPlayRepository,
) {
    suspend operator fun invoke(
        videoId: Long,
        episodeNum: Int,
        quality: VideoQuality,
        playerCode: String,
    ): CachedEpisodeEntry? =
        repository.listCachesByVideo(videoId).getOrElse { emptyList() }.firstOrNull {
            // Quality is compared through sameCodeAs, not equality, and the first match in
            // repository order is returned.
            it.episodeNum == episodeNum && it.playerCode == playerCode && it.quality.sameCodeAs(quality)
        }
}
