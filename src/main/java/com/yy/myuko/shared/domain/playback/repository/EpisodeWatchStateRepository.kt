package com.yy.myuko.shared.domain.playback.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.playback.model.EpisodeWatchProgress
import kotlinx.coroutines.flow.Flow

/** 分集观看进度（本机）。实现在 data 层。 */
interface EpisodeWatchStateRepository {
    /** 某视频各集的观看进度。 */
    suspend fun listByVideo(videoId: Long): Either<DomainError, List<EpisodeWatchProgress>>

    /** 持续观察若干视频各集的观看进度。 */
    fun observeByVideoIds(videoIds: List<Long>): Flow<List<EpisodeWatchProgress>>

    /** 写入（覆盖）一集的观看进度。 */
    suspend fun save(progress: EpisodeWatchProgress): Either<DomainError, Unit>
}
