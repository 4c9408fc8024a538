/*
 * Stores and reads per-episode playback progress rows in the episode_watch_state table through
 * Room. Every write goes through one upsert adapter built in the constructor, which pairs an
 * insert with an update keyed on videoId plus episodeNum. Reads come in two forms: a one-time
 * suspending list for one video, and a Flow for a set of videos that Room re-queries whenever
 * episode_watch_state is written. Both reads map rows to EpisodeWatchStateEntity the same way,
 * finding columns by name and closing the statement when done.
 */
package com.yy.myuko.shared.data.playback.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.yy.myuko.shared.data.playback.model.EpisodeWatchStateEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress("ktlint")
public class EpisodeWatchStateDao_Impl(
    __db: RoomDatabase,
) : EpisodeWatchStateDao {
    private val __db: RoomDatabase

    private val __upsertAdapterOfEpisodeWatchStateEntity: EntityUpsertAdapter<EpisodeWatchStateEntity>
    /**
     * Both adapters bind the same five fields in the same order, so a new entity column has to be
     * added to the insert, the update's SET list and both readers.
     */
    init {
        this.__db = __db
        this.__upsertAdapterOfEpisodeWatchStateEntity = EntityUpsertAdapter<EpisodeWatchStateEntity>(object : EntityInsertAdapter<EpisodeWatchStateEntity>() {
            // If a row with the same (videoId, episodeNum) already exists, this insert aborts with
            // a constraint error, and the upsert adapter then runs the update statement below
            // instead.
            protected override fun createQuery(): String = "INSERT OR ABORT INTO `episode_watch_state` (`videoId`,`episodeNum`,`positionMs`,`durationMs`,`updatedAt`) VALUES (?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: EpisodeWatchStateEntity) {
                statement.bindLong(1, entity.videoId)
                // episodeNum is an Int widened to Long for binding; both readers narrow it back
                // with toInt.
                statement.bindLong(2, entity.episodeNum.toLong())
                statement.bindLong(3, entity.positionMs)
                statement.bindLong(4, entity.durationMs)
                statement.bindLong(5, entity.updatedAt)
            }
        }, object : EntityDeleteOrUpdateAdapter<EpisodeWatchStateEntity>() {
            protected override fun createQuery(): String = "UPDATE `episode_watch_state` SET `videoId` = ?,`episodeNum` = ?,`positionMs` = ?,`durationMs` = ?,`updatedAt` = ? WHERE `videoId` = ? AND `episodeNum` = ?"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: EpisodeWatchStateEntity,
            ) {
                statement.bindLong(1, entity.videoId)
                statement.bindLong(2, entity.episodeNum.toLong())
                statement.bindLong(3, entity.positionMs)
                statement.bindLong(4, entity.durationMs)
                statement.bindLong(5, entity.updatedAt)
                // Parameters 6 and 7 fill the WHERE key, so the key columns are rewritten with
                // their own values and only position, duration and updatedAt really change.
                statement.bindLong(6, entity.videoId)
                statement.bindLong(7, entity.episodeNum.toLong())
            }
        })
    }

    /**
     * Runs as a write inside a transaction, so the insert attempt and any fallback update happen
     * together.
     */
    public override suspend fun upsert(entity: EpisodeWatchStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __upsertAdapterOfEpisodeWatchStateEntity.upsert(_connection, entity)
    }

    public override suspend fun listByVideo(videoId: Long): List<EpisodeWatchStateEntity> {
        val _sql: String = "SELECT * FROM episode_watch_state WHERE videoId = ?"
        // Read-only and without a transaction; an unknown videoId yields an empty list, and with
        // no ORDER BY the row order is whatever SQLite returns.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, videoId)
                // Columns are found by name, so the column order of SELECT * does not matter; a
                // missing column throws instead of reading the wrong field.
                val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
                val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
                val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
                val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: MutableList<EpisodeWatchStateEntity> = mutableListOf<EpisodeWatchStateEntity>()
                while (_stmt.step()) {
                    val _item: EpisodeWatchStateEntity
                    val _tmpVideoId: Long
                    _tmpVideoId = _stmt.getLong(_columnIndexOfVideoId)
                    val _tmpEpisodeNum: Int
                    _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
                    val _tmpPositionMs: Long
                    _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
                    val _tmpDurationMs: Long
                    _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _item = EpisodeWatchStateEntity(_tmpVideoId,_tmpEpisodeNum,_tmpPositionMs,_tmpDurationMs,_tmpUpdatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in finally releases the statement even when a step or a column lookup
                // throws.
                _stmt.close()
            }
        }
    }

    public override fun observeByVideoIds(videoIds: List<Long>): Flow<List<EpisodeWatchStateEntity>> {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("SELECT * FROM episode_watch_state WHERE videoId IN (")
        val _inputSize: Int = videoIds.size
        // One placeholder per id, e.g. three ids give IN (?,?,?); an empty list leaves IN () with
        // nothing bound.
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        // The block runs again each time episode_watch_state is invalidated, so the statement is
        // prepared and bound anew from the captured videoIds on every emission.
        return createFlow(__db, false, arrayOf("episode_watch_state")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // SQLite parameters are 1-based, so binding starts at 1 and follows list order; a
                // repeated id fills two placeholders but does not duplicate rows.
                for (_item: Long in videoIds) {
                    _stmt.bindLong(_argIndex, _item)
                    _argIndex++
                }
                val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
                val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
                val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
                val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: MutableList<EpisodeWatchStateEntity> = mutableListOf<EpisodeWatchStateEntity>()
                while (_stmt.step()) {
                    val _item_1: EpisodeWatchStateEntity
                    val _tmpVideoId: Long
                    _tmpVideoId = _stmt.getLong(_columnIndexOfVideoId)
                    val _tmpEpisodeNum: Int
                    _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
                    val _tmpPositionMs: Long
                    _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
                    val _tmpDurationMs: Long
                    _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _item_1 = EpisodeWatchStateEntity(_tmpVideoId,_tmpEpisodeNum,_tmpPositionMs,_tmpDurationMs,_tmpUpdatedAt)
                    _result.add(_item_1)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * No type converters are needed because every column maps straight to Long or Int.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
