package com.yy.myuko.business.videodownload.persistence

import androidx.room.Dao
import kotlinx.coroutines.flow.Flow

/** Read-only lookups of downloaded parts for playback; [VideoCacheLookup_Impl] holds the SQL. */
@Dao
interface VideoCacheLookup {
    suspend fun findPart(vid: Long, episodeNum: Int, quality: String, playerCode: String): VideoPartEntity?
    suspend fun getTask(vid: Long): VideoTaskEntity?
    suspend fun hasPartForEpisode(vid: Long, episodeNum: Int): Boolean
    fun observePartsByVideo(vid: Long): Flow<List<VideoPartEntity>>
}
