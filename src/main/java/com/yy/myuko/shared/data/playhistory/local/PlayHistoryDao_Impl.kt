/*
 * Implements the play-history DAO over a Room database that holds two tables: play_history and
 * play_history_delete_tombstone. The read methods run full-table SELECTs, map each row by column
 * name into entity objects and return them as lists. The delete methods empty one whole table.
 * Every query runs through performSuspending on the shared __db and closes its prepared statement
 * in a finally block. Two insert adapters hold the INSERT OR REPLACE text and the column binding
 * for each table.
 */
package com.yy.myuko.shared.data.playhistory.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryDeleteTombstoneEntity
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryEntity
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PlayHistoryDao_Impl(
  __db: RoomDatabase,
) : PlayHistoryDao {
  private val __db: RoomDatabase
  
  /**
   * Writes whole PlayHistoryEntity rows. Placeholder positions 1 to 11 follow the column order in
   * the INSERT text.
   */
  private val __insertAdapterOfPlayHistoryEntity: EntityInsertAdapter<PlayHistoryEntity>
  
  /**
   * Writes tombstone rows, which record a viewerKey and videoId pair with a deletedAt value.
   */
  private val __insertAdapterOfPlayHistoryDeleteTombstoneEntity: EntityInsertAdapter<PlayHistoryDeleteTombstoneEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPlayHistoryEntity = object : EntityInsertAdapter<PlayHistoryEntity>() {
      // With OR REPLACE, an insert that conflicts with an existing row's key or unique constraint
      // deletes the old row and stores the new one instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `play_history` (`viewerKey`,`videoId`,`videoTitle`,`playerCode`,`episodeName`,`episodeNum`,`playPositionMs`,`durationMs`,`createdAt`,`updatedAt`,`coverUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlayHistoryEntity) {
        statement.bindText(1, entity.viewerKey)
        statement.bindText(2, entity.videoId)
        statement.bindText(3, entity.videoTitle)
        statement.bindText(4, entity.playerCode)
        statement.bindText(5, entity.episodeName)
        // The Int is widened to Long for binding. The read in listAllRows narrows it back with
        // toInt, so values written here round-trip unchanged.
        statement.bindLong(6, entity.episodeNum.toLong())
        statement.bindLong(7, entity.playPositionMs)
        statement.bindLong(8, entity.durationMs)
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        statement.bindText(11, entity.coverUrl)
      }
    }
    this.__insertAdapterOfPlayHistoryDeleteTombstoneEntity = object : EntityInsertAdapter<PlayHistoryDeleteTombstoneEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `play_history_delete_tombstone` (`viewerKey`,`videoId`,`deletedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlayHistoryDeleteTombstoneEntity) {
        statement.bindText(1, entity.viewerKey)
        statement.bindText(2, entity.videoId)
        statement.bindLong(3, entity.deletedAt)
      }
    }
  }

  public override suspend fun listAllRows(): List<PlayHistoryEntity> {
    val _sql: String = "SELECT * FROM play_history"
    // In Room, the flags are isReadOnly = true and inTransaction = false, so this is a plain
    // read-only query with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name in the SELECT * result, so the table's physical column
        // order does not matter. A missing column throws before any row is read.
        val _columnIndexOfViewerKey: Int = getColumnIndexOrThrow(_stmt, "viewerKey")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfEpisodeName: Int = getColumnIndexOrThrow(_stmt, "episodeName")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfPlayPositionMs: Int = getColumnIndexOrThrow(_stmt, "playPositionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        // An empty table skips the loop and returns an empty list.
        val _result: MutableList<PlayHistoryEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so each iteration
        // builds exactly one entity.
        while (_stmt.step()) {
          val _item: PlayHistoryEntity
          val _tmpViewerKey: String
          _tmpViewerKey = _stmt.getText(_columnIndexOfViewerKey)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpVideoTitle: String
          _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpEpisodeName: String
          _tmpEpisodeName = _stmt.getText(_columnIndexOfEpisodeName)
          val _tmpEpisodeNum: Int
          // SQLite returns integers as 64-bit values. toInt keeps the low 32 bits, which is exact
          // for anything written through the Int field.
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpPlayPositionMs: Long
          _tmpPlayPositionMs = _stmt.getLong(_columnIndexOfPlayPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCoverUrl: String
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          _item = PlayHistoryEntity(_tmpViewerKey,_tmpVideoId,_tmpVideoTitle,_tmpPlayerCode,_tmpEpisodeName,_tmpEpisodeNum,_tmpPlayPositionMs,_tmpDurationMs,_tmpCreatedAt,_tmpUpdatedAt,_tmpCoverUrl)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is released even when a column lookup or getText throws partway through.
        _stmt.close()
      }
    }
  }

  public override suspend fun listAllTombstoneRows(): List<PlayHistoryDeleteTombstoneEntity> {
    val _sql: String = "SELECT * FROM play_history_delete_tombstone"
    // Runs read-only and outside a transaction, the same as listAllRows.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfViewerKey: Int = getColumnIndexOrThrow(_stmt, "viewerKey")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<PlayHistoryDeleteTombstoneEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlayHistoryDeleteTombstoneEntity
          val _tmpViewerKey: String
          _tmpViewerKey = _stmt.getText(_columnIndexOfViewerKey)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          _item = PlayHistoryDeleteTombstoneEntity(_tmpViewerKey,_tmpVideoId,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllRows() {
    val _sql: String = "DELETE FROM play_history"
    // Runs with a writable connection inside a transaction (isReadOnly = false, inTransaction =
    // true). The DELETE either removes all rows or none.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step executes the DELETE. The statement returns no rows, so the result of step
        // is not needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllTombstoneRows() {
    val _sql: String = "DELETE FROM play_history_delete_tombstone"
    // Runs writable and transactional, like deleteAllRows. It clears only the tombstone table and
    // leaves play_history untouched.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The empty list means no type converters are needed, because every column maps straight to a
     * String, Int or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
