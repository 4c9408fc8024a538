/*
 * Adapts the episode watch-state DAO to the domain repository. Entities and EpisodeWatchProgress
 * carry the same five fields and are converted field by field. One-shot reads and writes go
 * through dbCall, so a thrown exception comes back as DomainError.Persistence. The observed Flow
 * is mapped without that wrapping.
 */
package com.yy.myuko.shared.data.playback.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.playback.local.EpisodeWatchStateDao
import com.yy.myuko.shared.data.playback.model.EpisodeWatchStateEntity
import com.yy.myuko.shared.domain.playback.model.EpisodeWatchProgress
import com.yy.myuko.shared.domain.playback.repository.EpisodeWatchStateRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 分集观看进度存在媒体库的 episode_watch_state 表。 */
class EpisodeWatchStateRepositoryImpl(
    private val dao: EpisodeWatchStateDao,
) : EpisodeWatchStateRepository {
    override suspend fun listByVideo(videoId: Long): Either<DomainError, List<EpisodeWatchProgress>> =
        dbCall { dao.listByVideo(videoId).map { it.toDomain() } }

    /**
     * Errors in this Flow are not caught here; they reach the collector.
     */
    override fun observeByVideoIds(videoIds: List<Long>): Flow<List<EpisodeWatchProgress>> =
        dao.observeByVideoIds(videoIds).map { list -> list.map { it.toDomain() } }

    override suspend fun save(progress: EpisodeWatchProgress): Either<DomainError, Unit> = dbCall {
        dao.upsert(
            EpisodeWatchStateEntity(progress.videoId, progress.episodeNum, progress.positionMs, progress.durationMs, progress.updatedAt),
        )
    }

    /**
     * CancellationException is rethrown before the generic catch, so a cancelled coroutine stops
     * instead of being reported as a database error.
     */
    private suspend fun <T> dbCall(block: suspend () -> T): Either<DomainError, T> =
        try {
            Either.Right(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Either.Left(DomainError.Persistence(e))
        }

    private fun EpisodeWatchStateEntity.toDomain() =
        EpisodeWatchProgress(videoId, episodeNum, positionMs, durationMs, updatedAt)
}
