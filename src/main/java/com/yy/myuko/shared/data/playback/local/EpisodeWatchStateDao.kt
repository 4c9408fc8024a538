/*
 * Room DAO for per-episode watch progress: it writes one entity, reads every entry of one video,
 * and streams the entries of a set of videos as a Flow.
 */
package com.yy.myuko.shared.data.playback.local

import androidx.room.Dao
import com.yy.myuko.shared.data.playback.model.EpisodeWatchStateEntity
import kotlinx.coroutines.flow.Flow

/** 剧集观看进度表 episode_watch_state 的 DAO。 */
@Dao
interface EpisodeWatchStateDao {
    suspend fun upsert(entity: EpisodeWatchStateEntity)

    suspend fun listByVideo(videoId: Long): List<EpisodeWatchStateEntity>

    fun observeByVideoIds(videoIds: List<Long>): Flow<List<EpisodeWatchStateEntity>>
}
