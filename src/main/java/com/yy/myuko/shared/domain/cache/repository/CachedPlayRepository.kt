package com.yy.myuko.shared.domain.cache.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import com.yy.myuko.shared.domain.cache.model.CachedVideoMeta
import kotlinx.coroutines.flow.Flow

/** 本地已缓存（下载）剧集的查询。实现在 data 层。 */
interface CachedPlayRepository {
    /** 某视频的全部本地缓存条目。 */
    suspend fun listCachesByVideo(videoId: Long): Either<DomainError, List<CachedEpisodeEntry>>

    /** 持续观察某视频的本地缓存条目。 */
    fun observeVideoCaches(videoId: Long): Flow<List<CachedEpisodeEntry>>

    /** 某视频的缓存元信息（标题、封面）；没有缓存任务时为 null。 */
    suspend fun getVideoMeta(videoId: Long): CachedVideoMeta?

    /** 删除物理文件已不存在的缓存记录。 */
    suspend fun purgeStale(partId: Long)
}
