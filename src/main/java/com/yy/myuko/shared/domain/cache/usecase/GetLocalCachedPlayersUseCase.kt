/*
 * Lists the playback lines that have at least one completed cache for a video.
 */
package com.yy.myuko.shared.domain.cache.usecase

import arrow.core.getOrElse
import com.yy.myuko.shared.domain.cache.model.CacheStatus
import com.yy.myuko.shared.domain.cache.model.CachedPlayerCodeInfo
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository

/** 某视频本地已缓存完成的线路（去重，按首次出现的顺序）；没有或读取失败时为空。 */
class GetLocalCachedPlayersUseCase(
    private val repository: CachedPlayRepository,
) {
    /**
     * distinctBy keeps the first entry for each playerCode, so the shown name comes from that
     * entry. Example: codes A, B, A give A, B.
     */
    suspend operator fun invoke(videoId: Long): List<CachedPlayerCodeInfo> =
        repository.listCachesByVideo(videoId).getOrElse { emptyList() }
            .filter { it.status == CacheStatus.COMPLETED }
            .map { CachedPlayerCodeInfo(playerCode = it.playerCode, playerName = it.playerName) }
            .distinctBy { it.playerCode }
}
