/*
 * Reads legacy play-history rows and their delete tombstones in bulk and wipes them. There is no
 * per-row access.
 */
package com.yy.myuko.shared.data.playhistory.local

import androidx.room.Dao
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryDeleteTombstoneEntity
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryEntity

/** AppDatabase 中旧版播放历史表（play_history 及删除墓碑）的 DAO。 */
@Dao
interface PlayHistoryDao {
    suspend fun listAllRows(): List<PlayHistoryEntity>

    suspend fun listAllTombstoneRows(): List<PlayHistoryDeleteTombstoneEntity>

    /**
     * Rows and tombstones are cleared by separate calls, so wiping one table leaves the other
     * intact.
     */
    suspend fun deleteAllRows()

    suspend fun deleteAllTombstoneRows()
}
