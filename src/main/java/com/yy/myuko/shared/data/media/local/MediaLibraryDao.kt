/*
 * Declares Room access to video details, play sources and episode snapshots. Default methods add
 * rank-guarded detail writes, per-video deletion and error wrapping. Reads come either as one-shot
 * suspend lists or as Flows.
 */
package com.yy.myuko.shared.data.media.local

import androidx.room.Dao
import androidx.room.Transaction
import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.media.model.EpisodeSnapshotEntity
import com.yy.myuko.shared.data.media.model.PlaySourceEntity
import com.yy.myuko.shared.data.media.model.VideoDetailEntity
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow

/** 媒体库（视频详情、线路、剧集快照）的 DAO。 */
@Dao
interface MediaLibraryDao {
    suspend fun replaceVideoDetail(entity: VideoDetailEntity)

    suspend fun getVideoDetail(videoId: Long): VideoDetailEntity?

    fun observeVideoDetails(videoIds: List<Long>): Flow<List<VideoDetailEntity>>

    /** 写入详情；已有行的 [VideoDetailEntity.sourceRank] 更高时保留已有行。 */
    @Transaction
    suspend fun upsertVideoDetail(entity: VideoDetailEntity) {
        val existing = getVideoDetail(entity.videoId)
        // Equal rank also replaces, so a source refreshing its own row succeeds. For example, an
        // existing row of rank 2 is kept against a new rank 1, but is overwritten by rank 2 or 3.
        if (existing == null || entity.sourceRank >= existing.sourceRank) replaceVideoDetail(entity)
    }

    suspend fun upsertVideoDetails(details: List<VideoDetailEntity>) {
        // Items go through the rank check one at a time, in list order. A duplicate videoId later
        // in the list competes with the row just written for it.
        details.forEach { upsertVideoDetail(it) }
    }

    /** 删掉某视频的剧集、线路与详情。 */
    suspend fun deleteMediaForVideo(videoId: Long) {
        // Episodes and play sources are deleted before the detail row, all by videoId.
        deleteEpisodes(videoId)
        deletePlaySources(videoId)
        deleteVideoDetail(videoId)
    }

    suspend fun deleteVideoDetail(videoId: Long)

    suspend fun replacePlaySources(playSources: List<PlaySourceEntity>)

    suspend fun insertPlaySourcesIgnore(playSources: List<PlaySourceEntity>)

    suspend fun deletePlaySources(videoId: Long)

    suspend fun listPlaySources(videoId: Long): List<PlaySourceEntity>

    fun observePlaySources(videoId: Long): Flow<List<PlaySourceEntity>>

    suspend fun deleteEpisodes(videoId: Long)

    suspend fun insertEpisodesIgnore(episodes: List<EpisodeSnapshotEntity>)

    suspend fun replaceEpisodes(episodes: List<EpisodeSnapshotEntity>)

    suspend fun listEpisodesByVideo(videoId: Long): List<EpisodeSnapshotEntity>

    fun observeEpisodesByVideo(videoId: Long): Flow<List<EpisodeSnapshotEntity>>

    suspend fun listEpisodesByVideos(videoIds: List<Long>): List<EpisodeSnapshotEntity>

    fun observeEpisodesByVideos(videoIds: List<Long>): Flow<List<EpisodeSnapshotEntity>>

    suspend fun listDetailGcMeta(): List<DetailGcMeta>

    /** 执行 [block]，把数据库异常收成 [DomainError.Persistence]；取消照常抛出。 */
    suspend fun <T> safeDbCall(block: suspend () -> T): Either<DomainError, T> =
        try {
            // Same contract as HomeCacheDao.safeDbCall: an Exception becomes Left, and
            // cancellation is rethrown.
            Either.Right(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Either.Left(DomainError.Persistence(e))
        }
}
