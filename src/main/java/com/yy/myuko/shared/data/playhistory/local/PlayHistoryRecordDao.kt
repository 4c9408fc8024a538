/*
 * Declares access to the media-library play-history table and its delete tombstones. It offers
 * batch inserts, single upserts, deletes at several scopes, trimming, one-shot reads and Flow
 * observations. Reads return rows joined with metadata as PlayHistoryRecordWithMeta.
 */
package com.yy.myuko.shared.data.playhistory.local

import androidx.room.Dao
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryRecordEntity
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryTombstoneEntity
import kotlinx.coroutines.flow.Flow

/** 媒体库中播放历史（play_history 及删除墓碑）的 DAO。 */
@Dao
interface PlayHistoryRecordDao {
    /**
     * Takes a whole batch of records in one call.
     */
    suspend fun insertIgnore(records: List<PlayHistoryRecordEntity>)

    suspend fun insertTombstoneIgnore(tombstones: List<PlayHistoryTombstoneEntity>)

    suspend fun upsert(record: PlayHistoryRecordEntity)

    /**
     * Tombstones are addressed by viewerKey plus videoId, as deleteTombstoneByKey shows.
     */
    suspend fun upsertDeleteTombstone(tombstone: PlayHistoryTombstoneEntity)

    /**
     * Takes no viewer, so it scopes by video alone. deleteByViewerAndVideo narrows the same delete
     * to one viewer.
     */
    suspend fun deleteByVideo(videoId: Long)

    suspend fun deleteByViewerAndVideo(viewerKey: String, videoId: Long)

    suspend fun deleteTombstoneByKey(viewerKey: String, videoId: Long)

    suspend fun deleteAll()

    /**
     * Takes no limit argument, so any cap is not supplied by the caller.
     */
    suspend fun cleanExcessVideos()

    suspend fun cleanExcessEpisodesPerVideo()

    /**
     * Suspend form that returns a single snapshot. observeAllRecentVideoHistory is the Flow form
     * of the same list.
     */
    suspend fun getAllRecentVideoHistory(): List<PlayHistoryRecordWithMeta>

    /**
     * Tombstones are read per viewerKey, never for all viewers at once.
     */
    suspend fun getDeleteTombstones(viewerKey: String): List<PlayHistoryTombstoneEntity>

    /**
     * Returns null when the video has no row.
     */
    suspend fun getHistoryByVideo(videoId: Long): PlayHistoryRecordWithMeta?

    suspend fun getHistoryByEpisode(videoId: Long, playerCode: String, episodeName: String): PlayHistoryRecordWithMeta?

    fun observeAllRecentVideoHistory(): Flow<List<PlayHistoryRecordWithMeta>>

    fun observeDeleteTombstones(viewerKey: String): Flow<List<PlayHistoryTombstoneEntity>>

    /**
     * Returns a Flow even though it is named like a getter.
     */
    fun getRecentVideoHistory(): Flow<List<PlayHistoryRecordWithMeta>>

    /**
     * Returns null when the table is empty.
     */
    suspend fun getLatestHistory(): PlayHistoryRecordWithMeta?

    suspend fun listAllVideoIds(): List<Long>

    /**
     * Returns video ids taken from tombstones rather than from live records.
     */
    suspend fun listAllTombstoneVideoIds(): List<Long>
}
