/*
 * Keeps each viewer's playback progress in SQLite through Room, next to a second table of deletion
 * markers keyed by viewer and video. Writes go through four insert adapters that differ only in
 * target table and conflict policy (replace or ignore). Deletes, trimming passes and reads run
 * hand-written SQL on a connection that performSuspending or createFlow hands to each block.
 * History reads LEFT JOIN video_detail, so each row carries optional title, cover and episode
 * metadata, and the list queries collapse history to one newest row per video. The only state held
 * is the database handle and the adapters built at construction.
 */
package com.yy.myuko.shared.data.playhistory.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.yy.myuko.shared.data.playhistory.model.PlayHistoryRecordEntity
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryTombstoneEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("ktlint", "UNCHECKED_CAST", "LocalVariableName")
public class PlayHistoryRecordDao_Impl(
  private val db: RoomDatabase,
) : PlayHistoryRecordDao {
  /**
   * Upsert adapter for history rows. Under INSERT OR REPLACE, a row that collides with a stored
   * one on a unique or primary key makes SQLite delete the stored row and insert this one. Every
   * column, createdAt included, then takes the new entity's value, and the row may get a new
   * rowid. The recent-history queries break ties on rowid, so a replaced row can move after rows
   * that had equal timestamps.
   */
  private val insertAdapterOfPlayHistoryRecordEntity: EntityInsertAdapter<PlayHistoryRecordEntity> = object : EntityInsertAdapter<PlayHistoryRecordEntity>() {
    // Nine positional placeholders. The column order here and the index numbers in bind below must
    // change together, or values land in the wrong columns.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `play_history` (`viewerKey`,`videoId`,`playerCode`,`episodeName`,`episodeNum`,`playPositionMs`,`durationMs`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

    // Indices start at 1 and follow the column list above one for one: viewerKey is 1 and
    // updatedAt is 9.
    protected override fun bind(statement: SQLiteStatement, entity: PlayHistoryRecordEntity) {
      statement.bindText(1, entity.viewerKey)
      statement.bindLong(2, entity.videoId)
      statement.bindText(3, entity.playerCode)
      statement.bindText(4, entity.episodeName)
      // episodeNum is an Int in the entity but is bound through the 64-bit integer call. The read
      // paths narrow it back with toInt.
      statement.bindLong(5, entity.episodeNum.toLong())
      statement.bindLong(6, entity.playPositionMs)
      statement.bindLong(7, entity.durationMs)
      statement.bindLong(8, entity.createdAt)
      statement.bindLong(9, entity.updatedAt)
    }
  }

  /**
   * Same columns and binding as the upsert adapter, but a row that would conflict is skipped, and
   * the stored row keeps all its values. insertIgnore uses it, so a bulk merge adds only rows
   * whose key is not yet present.
   */
  private val insertIgnoreAdapterOfPlayHistoryRecordEntity: EntityInsertAdapter<PlayHistoryRecordEntity> = object : EntityInsertAdapter<PlayHistoryRecordEntity>() {
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `play_history` (`viewerKey`,`videoId`,`playerCode`,`episodeName`,`episodeNum`,`playPositionMs`,`durationMs`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PlayHistoryRecordEntity) {
      // Binding must stay identical to the upsert adapter's, since both write the same nine
      // columns in the same order.
      statement.bindText(1, entity.viewerKey)
      statement.bindLong(2, entity.videoId)
      statement.bindText(3, entity.playerCode)
      statement.bindText(4, entity.episodeName)
      statement.bindLong(5, entity.episodeNum.toLong())
      statement.bindLong(6, entity.playPositionMs)
      statement.bindLong(7, entity.durationMs)
      statement.bindLong(8, entity.createdAt)
      statement.bindLong(9, entity.updatedAt)
    }
  }

  /**
   * Upsert adapter for deletion markers. Replacing a colliding marker leaves the stored deletedAt
   * equal to the value written last.
   */
  private val insertAdapterOfPlayHistoryTombstoneEntity: EntityInsertAdapter<PlayHistoryTombstoneEntity> = object : EntityInsertAdapter<PlayHistoryTombstoneEntity>() {
    // Three placeholders, bound in order as viewerKey, videoId and deletedAt.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `play_history_delete_tombstone` (`viewerKey`,`videoId`,`deletedAt`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PlayHistoryTombstoneEntity) {
      statement.bindText(1, entity.viewerKey)
      statement.bindLong(2, entity.videoId)
      statement.bindLong(3, entity.deletedAt)
    }
  }

  /**
   * Ignore variant for markers: an existing marker keeps its first deletedAt, and the incoming one
   * is dropped.
   */
  private val insertIgnoreAdapterOfPlayHistoryTombstoneEntity: EntityInsertAdapter<PlayHistoryTombstoneEntity> = object : EntityInsertAdapter<PlayHistoryTombstoneEntity>() {
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `play_history_delete_tombstone` (`viewerKey`,`videoId`,`deletedAt`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PlayHistoryTombstoneEntity) {
      statement.bindText(1, entity.viewerKey)
      statement.bindLong(2, entity.videoId)
      statement.bindLong(3, entity.deletedAt)
    }
  }

  /**
   * The flags to performSuspending are read-only false and in-transaction true. The whole list is
   * therefore inserted on a writable connection inside one transaction: if any row throws, rows
   * already inserted in this call roll back. Rows skipped by the IGNORE policy do not throw. An
   * empty list changes nothing.
   */
  public override suspend fun insertIgnore(records: List<PlayHistoryRecordEntity>): Unit = performSuspending(db, false, true) { _connection ->
    insertIgnoreAdapterOfPlayHistoryRecordEntity.insert(_connection, records)
  }

  /**
   * Same transaction rules as insertIgnore, applied to markers. A marker already stored for a pair
   * keeps its deletedAt.
   */
  public override suspend fun insertTombstoneIgnore(tombstones: List<PlayHistoryTombstoneEntity>): Unit = performSuspending(db, false, true) { _connection ->
    insertIgnoreAdapterOfPlayHistoryTombstoneEntity.insert(_connection, tombstones)
  }

  /**
   * A single-row write in its own transaction. Calling it twice for the same key leaves only the
   * second record's values, createdAt included.
   */
  public override suspend fun upsert(record: PlayHistoryRecordEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfPlayHistoryRecordEntity.insert(_connection, record)
  }

  /**
   * Writes only the marker. History rows for that viewer and video stay until a delete method
   * removes them, and the two writes do not share a transaction here.
   */
  public override suspend fun upsertDeleteTombstone(tombstone: PlayHistoryTombstoneEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfPlayHistoryTombstoneEntity.insert(_connection, tombstone)
  }

  /**
   * Removes rows of this video for every viewer. Markers in the tombstone table are not touched.
   */
  public override suspend fun deleteByVideo(videoId: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM play_history WHERE videoId = ?"
    // use closes the prepared statement even when binding or step throws, so the connection is not
    // left holding it.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The value must be bound before step, which runs the statement. Deleting zero matching rows
      // is not an error.
      _stmt.bindLong(_argIndex, videoId)
      // A DELETE produces no result rows, so step's boolean return is ignored here.
      _stmt.step()
    }
  }

  /** Removes one viewer's rows of the video; other viewers' rows of it stay. */
  public override suspend fun deleteByViewerAndVideo(viewerKey: String, videoId: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM play_history WHERE viewerKey = ? AND videoId = ?"
    // Two placeholders in order: the first is viewerKey and the second is videoId.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The text binding goes to index 1 because viewerKey comes first in the WHERE clause.
      // Reordering the SQL means renumbering these calls.
      _stmt.bindText(_argIndex, viewerKey)
      _argIndex = 2
      _stmt.bindLong(_argIndex, videoId)
      _stmt.step()
    }
  }

  /**
   * Deletes only the marker for this exact viewer and video pair. Other viewers' markers for the
   * same video, and all history rows, stay. trimMargin strips the leading bars, and the whitespace
   * that is left does not change what SQLite runs.
   */
  public override suspend fun deleteTombstoneByKey(viewerKey: String, videoId: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM play_history_delete_tombstone
        |        WHERE viewerKey = ? AND videoId = ?
        |    
        """.trimMargin()
    // Same bind order as deleteByViewerAndVideo: viewerKey first, then videoId.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, viewerKey)
      _argIndex = 2
      _stmt.bindLong(_argIndex, videoId)
      _stmt.step()
    }
  }

  /**
   * Without a WHERE clause this clears history for all viewers at once. The tombstone table is
   * left as it is.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM play_history"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Ranks videos by the newest updatedAt among all their rows, across all viewers, and keeps the
   * top 100 ids. Every row of any other video is deleted. Example: with 101 distinct videos, the
   * one whose newest row is oldest loses all its rows; with 100 or fewer, nothing is deleted. When
   * several videos share the same maxTime at the hundredth place, the query does not fix which of
   * them stays.
   */
  public override suspend fun cleanExcessVideos() {
    val _sql: String = """
        |
        |        DELETE FROM play_history
        |        WHERE videoId NOT IN (
        |            SELECT videoId FROM (
        |                SELECT videoId, MAX(updatedAt) as maxTime
        |                FROM play_history
        |                GROUP BY videoId
        |                ORDER BY maxTime DESC
        |                LIMIT 100
        |            )
        |        )
        |    
        """.trimMargin()
    // The SQL text is built outside the block, so only execution runs inside the write
    // transaction.
    return performSuspending(db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.step()
      }
    }
  }

  /**
   * ROW_NUMBER numbers each video's rows 1, 2, 3 and onward, starting from the newest updatedAt,
   * and any row numbered above 5 is deleted. The partition is by videoId only, so all viewers
   * share a video's five places. Example: seven rows of one video updated at 10, 20 and so on up
   * to 70 keep 30 through 70 and lose 10 and 20. This pass always keeps each video's newest row,
   * so the maxima ranked by cleanExcessVideos do not change, and the two cleanups give the same
   * result in either order.
   */
  public override suspend fun cleanExcessEpisodesPerVideo() {
    val _sql: String = """
        |
        |        DELETE FROM play_history
        |        WHERE rowid NOT IN (
        |            SELECT rowid FROM (
        |                SELECT rowid, videoId,
        |                       ROW_NUMBER() OVER (PARTITION BY videoId ORDER BY updatedAt DESC) as rn
        |                FROM play_history
        |            ) WHERE rn <= 5
        |        )
        |    
        """.trimMargin()
    // One DELETE removes every surplus row in a single step, inside a write transaction.
    return performSuspending(db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.step()
      }
    }
  }

  /**
   * A one-shot read of one row per video. The inner ROW_NUMBER orders each video's rows by
   * updatedAt, then createdAt, then rowid, all descending, and keeps rank 1. Because rowid is
   * unique, the pick is fixed even when timestamps are equal. Example: two rows of one video with
   * equal updatedAt and createdAt and rowids 3 and 9 yield the rowid 9 row. There is no viewerKey
   * filter, so the pick is across all viewers.
   */
  public override suspend fun getAllRecentVideoHistory(): List<PlayHistoryRecordWithMeta> {
    // Under the LEFT JOIN, a history row with no matching video_detail row is still returned, with
    // every d column NULL. The d columns are aliased, so their names never clash with h's own
    // columns in the name lookups below.
    val _sql: String = """
        |SELECT h.*, d.title AS videoTitle, d.coverUrl AS coverUrl, d.updateSchedule AS updateSchedule, d.customText AS customText, d.isFinished AS isFinished, d.totalEpisodes AS totalEpisodes, d.currentEpisodes AS currentEpisodes, d.videoStatus AS videoStatus FROM play_history h LEFT JOIN video_detail d ON h.videoId = d.videoId WHERE h.rowid IN (
        |        SELECT rowid FROM (
        |            SELECT rowid,
        |                   ROW_NUMBER() OVER (
        |                       PARTITION BY videoId
        |                       ORDER BY updatedAt DESC, createdAt DESC, rowid DESC
        |                   ) as rn
        |            FROM play_history
        |        ) WHERE rn = 1
        |    ) ORDER BY h.updatedAt DESC, h.createdAt DESC, h.rowid DESC
        """.trimMargin()
    // The flags mean read-only true and in-transaction false: a read connection with no
    // transaction around the query.
    return performSuspending(db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfViewerKey: Int = getColumnIndexOrThrow(_stmt, "viewerKey")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfEpisodeName: Int = getColumnIndexOrThrow(_stmt, "episodeName")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfPlayPositionMs: Int = getColumnIndexOrThrow(_stmt, "playPositionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfUpdateSchedule: Int = getColumnIndexOrThrow(_stmt, "updateSchedule")
        val _columnIndexOfCustomText: Int = getColumnIndexOrThrow(_stmt, "customText")
        val _columnIndexOfIsFinished: Int = getColumnIndexOrThrow(_stmt, "isFinished")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfCurrentEpisodes: Int = getColumnIndexOrThrow(_stmt, "currentEpisodes")
        val _columnIndexOfVideoStatus: Int = getColumnIndexOrThrow(_stmt, "videoStatus")
        // Rows are added in the SQL's ORDER BY order. An empty table gives an empty list, not
        // null.
        val _result: MutableList<PlayHistoryRecordWithMeta> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlayHistoryRecordWithMeta
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpUpdateSchedule: String?
          if (_stmt.isNull(_columnIndexOfUpdateSchedule)) {
            _tmpUpdateSchedule = null
          } else {
            _tmpUpdateSchedule = _stmt.getText(_columnIndexOfUpdateSchedule)
          }
          val _tmpCustomText: String?
          if (_stmt.isNull(_columnIndexOfCustomText)) {
            _tmpCustomText = null
          } else {
            _tmpCustomText = _stmt.getText(_columnIndexOfCustomText)
          }
          val _tmpIsFinished: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsFinished)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsFinished).toInt()
          }
          _tmpIsFinished = _tmp?.let { it != 0 }
          val _tmpTotalEpisodes: Int?
          if (_stmt.isNull(_columnIndexOfTotalEpisodes)) {
            _tmpTotalEpisodes = null
          } else {
            // The episode counts are stored as 64-bit integers and narrowed to Int with toInt.
            _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          }
          val _tmpCurrentEpisodes: Int?
          if (_stmt.isNull(_columnIndexOfCurrentEpisodes)) {
            _tmpCurrentEpisodes = null
          } else {
            _tmpCurrentEpisodes = _stmt.getLong(_columnIndexOfCurrentEpisodes).toInt()
          }
          val _tmpVideoStatus: Int?
          if (_stmt.isNull(_columnIndexOfVideoStatus)) {
            _tmpVideoStatus = null
          } else {
            _tmpVideoStatus = _stmt.getLong(_columnIndexOfVideoStatus).toInt()
          }
          // The nine history columns are read without NULL checks, so the entity's fields receive
          // the stored values directly. Only the joined metadata fields can be null.
          _item = PlayHistoryRecordWithMeta(
            record = PlayHistoryRecordEntity(
              viewerKey = _stmt.getText(_columnIndexOfViewerKey),
              videoId = _stmt.getLong(_columnIndexOfVideoId),
              playerCode = _stmt.getText(_columnIndexOfPlayerCode),
              episodeName = _stmt.getText(_columnIndexOfEpisodeName),
              episodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt(),
              playPositionMs = _stmt.getLong(_columnIndexOfPlayPositionMs),
              durationMs = _stmt.getLong(_columnIndexOfDurationMs),
              createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
              updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            ),
            videoTitle = _tmpVideoTitle,
            coverUrl = _tmpCoverUrl,
            updateSchedule = _tmpUpdateSchedule,
            customText = _tmpCustomText,
            isFinished = _tmpIsFinished,
            videoStatus = _tmpVideoStatus,
            totalEpisodes = _tmpTotalEpisodes,
            currentEpisodes = _tmpCurrentEpisodes,
          )
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Returns every marker for one viewer, in no order fixed by the query. The list is empty when
   * the viewer has none.
   */
  public override suspend fun getDeleteTombstones(viewerKey: String): List<PlayHistoryTombstoneEntity> {
    val _sql: String = "SELECT * FROM play_history_delete_tombstone WHERE viewerKey = ?"
    return performSuspending(db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // The one placeholder takes the viewerKey, bound before the column lookups and the first
        // step.
        _stmt.bindText(_argIndex, viewerKey)
        val _columnIndexOfViewerKey: Int = getColumnIndexOrThrow(_stmt, "viewerKey")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<PlayHistoryTombstoneEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlayHistoryTombstoneEntity
          val _tmpViewerKey: String
          _tmpViewerKey = _stmt.getText(_columnIndexOfViewerKey)
          val _tmpVideoId: Long
          _tmpVideoId = _stmt.getLong(_columnIndexOfVideoId)
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          // Arguments are positional: viewerKey, then videoId, then deletedAt, matching the
          // constructor's parameter order.
          _item = PlayHistoryTombstoneEntity(_tmpViewerKey,_tmpVideoId,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Returns the newest row of one video across all viewers, ordered by updatedAt alone. Unlike the
   * recent-list queries, equal updatedAt values are not broken by createdAt or rowid. Returns null
   * when the video has no history.
   */
  public override suspend fun getHistoryByVideo(videoId: Long): PlayHistoryRecordWithMeta? {
    val _sql: String = """
        |SELECT h.*, d.title AS videoTitle, d.coverUrl AS coverUrl, d.updateSchedule AS updateSchedule, d.customText AS customText, d.isFinished AS isFinished, d.totalEpisodes AS totalEpisodes, d.currentEpisodes AS currentEpisodes, d.videoStatus AS videoStatus FROM play_history h LEFT JOIN video_detail d ON h.videoId = d.videoId WHERE h.videoId = ? ORDER BY h.updatedAt DESC LIMIT 1
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, videoId)
        val _columnIndexOfViewerKey: Int = getColumnIndexOrThrow(_stmt, "viewerKey")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfEpisodeName: Int = getColumnIndexOrThrow(_stmt, "episodeName")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfPlayPositionMs: Int = getColumnIndexOrThrow(_stmt, "playPositionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfUpdateSchedule: Int = getColumnIndexOrThrow(_stmt, "updateSchedule")
        val _columnIndexOfCustomText: Int = getColumnIndexOrThrow(_stmt, "customText")
        val _columnIndexOfIsFinished: Int = getColumnIndexOrThrow(_stmt, "isFinished")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfCurrentEpisodes: Int = getColumnIndexOrThrow(_stmt, "currentEpisodes")
        val _columnIndexOfVideoStatus: Int = getColumnIndexOrThrow(_stmt, "videoStatus")
        val _result: PlayHistoryRecordWithMeta?
        if (_stmt.step()) {
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpUpdateSchedule: String?
          if (_stmt.isNull(_columnIndexOfUpdateSchedule)) {
            _tmpUpdateSchedule = null
          } else {
            _tmpUpdateSchedule = _stmt.getText(_columnIndexOfUpdateSchedule)
          }
          val _tmpCustomText: String?
          if (_stmt.isNull(_columnIndexOfCustomText)) {
            _tmpCustomText = null
          } else {
            _tmpCustomText = _stmt.getText(_columnIndexOfCustomText)
          }
          val _tmpIsFinished: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsFinished)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsFinished).toInt()
          }
          _tmpIsFinished = _tmp?.let { it != 0 }
          val _tmpTotalEpisodes: Int?
          if (_stmt.isNull(_columnIndexOfTotalEpisodes)) {
            _tmpTotalEpisodes = null
          } else {
            _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          }
          val _tmpCurrentEpisodes: Int?
          if (_stmt.isNull(_columnIndexOfCurrentEpisodes)) {
            _tmpCurrentEpisodes = null
          } else {
            _tmpCurrentEpisodes = _stmt.getLong(_columnIndexOfCurrentEpisodes).toInt()
          }
          val _tmpVideoStatus: Int?
          if (_stmt.isNull(_columnIndexOfVideoStatus)) {
            _tmpVideoStatus = null
          } else {
            _tmpVideoStatus = _stmt.getLong(_columnIndexOfVideoStatus).toInt()
          }
          _result = PlayHistoryRecordWithMeta(
            record = PlayHistoryRecordEntity(
              viewerKey = _stmt.getText(_columnIndexOfViewerKey),
              videoId = _stmt.getLong(_columnIndexOfVideoId),
              playerCode = _stmt.getText(_columnIndexOfPlayerCode),
              episodeName = _stmt.getText(_columnIndexOfEpisodeName),
              episodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt(),
              playPositionMs = _stmt.getLong(_columnIndexOfPlayPositionMs),
              durationMs = _stmt.getLong(_columnIndexOfDurationMs),
              createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
              updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            ),
            videoTitle = _tmpVideoTitle,
            coverUrl = _tmpCoverUrl,
            updateSchedule = _tmpUpdateSchedule,
            customText = _tmpCustomText,
            isFinished = _tmpIsFinished,
            videoStatus = _tmpVideoStatus,
            totalEpisodes = _tmpTotalEpisodes,
            currentEpisodes = _tmpCurrentEpisodes,
          )
        } else {
          _result = null
        }
        _result
      }
    }
  }

  /**
   * Matches on video, playerCode and episodeName for any viewer. The query has no ORDER BY or
   * LIMIT, so when several viewers have a row for the episode, only the first row SQLite yields is
   * mapped and the rest are not read.
   */
  public override suspend fun getHistoryByEpisode(
    videoId: Long,
    playerCode: String,
    episodeName: String,
  ): PlayHistoryRecordWithMeta? {
    val _sql: String =
        "SELECT h.*, d.title AS videoTitle, d.coverUrl AS coverUrl, d.updateSchedule AS updateSchedule, d.customText AS customText, d.isFinished AS isFinished, d.totalEpisodes AS totalEpisodes, d.currentEpisodes AS currentEpisodes, d.videoStatus AS videoStatus FROM play_history h LEFT JOIN video_detail d ON h.videoId = d.videoId WHERE h.videoId = ? AND h.playerCode = ? AND h.episodeName = ?"
    return performSuspending(db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // Bind order follows the WHERE clause: videoId as an integer at 1, then playerCode and
        // episodeName as text at 2 and 3.
        _stmt.bindLong(_argIndex, videoId)
        _argIndex = 2
        _stmt.bindText(_argIndex, playerCode)
        _argIndex = 3
        _stmt.bindText(_argIndex, episodeName)
        val _columnIndexOfViewerKey: Int = getColumnIndexOrThrow(_stmt, "viewerKey")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfEpisodeName: Int = getColumnIndexOrThrow(_stmt, "episodeName")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfPlayPositionMs: Int = getColumnIndexOrThrow(_stmt, "playPositionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfUpdateSchedule: Int = getColumnIndexOrThrow(_stmt, "updateSchedule")
        val _columnIndexOfCustomText: Int = getColumnIndexOrThrow(_stmt, "customText")
        val _columnIndexOfIsFinished: Int = getColumnIndexOrThrow(_stmt, "isFinished")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfCurrentEpisodes: Int = getColumnIndexOrThrow(_stmt, "currentEpisodes")
        val _columnIndexOfVideoStatus: Int = getColumnIndexOrThrow(_stmt, "videoStatus")
        val _result: PlayHistoryRecordWithMeta?
        if (_stmt.step()) {
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpUpdateSchedule: String?
          if (_stmt.isNull(_columnIndexOfUpdateSchedule)) {
            _tmpUpdateSchedule = null
          } else {
            _tmpUpdateSchedule = _stmt.getText(_columnIndexOfUpdateSchedule)
          }
          val _tmpCustomText: String?
          if (_stmt.isNull(_columnIndexOfCustomText)) {
            _tmpCustomText = null
          } else {
            _tmpCustomText = _stmt.getText(_columnIndexOfCustomText)
          }
          val _tmpIsFinished: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsFinished)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsFinished).toInt()
          }
          _tmpIsFinished = _tmp?.let { it != 0 }
          val _tmpTotalEpisodes: Int?
          if (_stmt.isNull(_columnIndexOfTotalEpisodes)) {
            _tmpTotalEpisodes = null
          } else {
            _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          }
          val _tmpCurrentEpisodes: Int?
          if (_stmt.isNull(_columnIndexOfCurrentEpisodes)) {
            _tmpCurrentEpisodes = null
          } else {
            _tmpCurrentEpisodes = _stmt.getLong(_columnIndexOfCurrentEpisodes).toInt()
          }
          val _tmpVideoStatus: Int?
          if (_stmt.isNull(_columnIndexOfVideoStatus)) {
            _tmpVideoStatus = null
          } else {
            _tmpVideoStatus = _stmt.getLong(_columnIndexOfVideoStatus).toInt()
          }
          _result = PlayHistoryRecordWithMeta(
            record = PlayHistoryRecordEntity(
              viewerKey = _stmt.getText(_columnIndexOfViewerKey),
              videoId = _stmt.getLong(_columnIndexOfVideoId),
              playerCode = _stmt.getText(_columnIndexOfPlayerCode),
              episodeName = _stmt.getText(_columnIndexOfEpisodeName),
              episodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt(),
              playPositionMs = _stmt.getLong(_columnIndexOfPlayPositionMs),
              durationMs = _stmt.getLong(_columnIndexOfDurationMs),
              createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
              updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            ),
            videoTitle = _tmpVideoTitle,
            coverUrl = _tmpCoverUrl,
            updateSchedule = _tmpUpdateSchedule,
            customText = _tmpCustomText,
            isFinished = _tmpIsFinished,
            videoStatus = _tmpVideoStatus,
            totalEpisodes = _tmpTotalEpisodes,
            currentEpisodes = _tmpCurrentEpisodes,
          )
        } else {
          _result = null
        }
        _result
      }
    }
  }

  /**
   * Same query and row mapping as getAllRecentVideoHistory, returned as a Flow. Each emission is a
   * newly built list, so collectors can hold an earlier list without it changing.
   */
  public override fun observeAllRecentVideoHistory(): Flow<List<PlayHistoryRecordWithMeta>> {
    val _sql: String = """
        |SELECT h.*, d.title AS videoTitle, d.coverUrl AS coverUrl, d.updateSchedule AS updateSchedule, d.customText AS customText, d.isFinished AS isFinished, d.totalEpisodes AS totalEpisodes, d.currentEpisodes AS currentEpisodes, d.videoStatus AS videoStatus FROM play_history h LEFT JOIN video_detail d ON h.videoId = d.videoId WHERE h.rowid IN (
        |        SELECT rowid FROM (
        |            SELECT rowid,
        |                   ROW_NUMBER() OVER (
        |                       PARTITION BY videoId
        |                       ORDER BY updatedAt DESC, createdAt DESC, rowid DESC
        |                   ) as rn
        |            FROM play_history
        |        ) WHERE rn = 1
        |    ) ORDER BY h.updatedAt DESC, h.createdAt DESC, h.rowid DESC
        """.trimMargin()
    // createFlow's false means the block does not run inside a transaction. The table names mark
    // what triggers a re-query: any write to play_history or video_detail re-runs the block and
    // emits again. Marker changes do not trigger it.
    return createFlow(db, false, arrayOf("play_history", "video_detail")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfViewerKey: Int = getColumnIndexOrThrow(_stmt, "viewerKey")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfEpisodeName: Int = getColumnIndexOrThrow(_stmt, "episodeName")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfPlayPositionMs: Int = getColumnIndexOrThrow(_stmt, "playPositionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfUpdateSchedule: Int = getColumnIndexOrThrow(_stmt, "updateSchedule")
        val _columnIndexOfCustomText: Int = getColumnIndexOrThrow(_stmt, "customText")
        val _columnIndexOfIsFinished: Int = getColumnIndexOrThrow(_stmt, "isFinished")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfCurrentEpisodes: Int = getColumnIndexOrThrow(_stmt, "currentEpisodes")
        val _columnIndexOfVideoStatus: Int = getColumnIndexOrThrow(_stmt, "videoStatus")
        val _result: MutableList<PlayHistoryRecordWithMeta> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlayHistoryRecordWithMeta
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpUpdateSchedule: String?
          if (_stmt.isNull(_columnIndexOfUpdateSchedule)) {
            _tmpUpdateSchedule = null
          } else {
            _tmpUpdateSchedule = _stmt.getText(_columnIndexOfUpdateSchedule)
          }
          val _tmpCustomText: String?
          if (_stmt.isNull(_columnIndexOfCustomText)) {
            _tmpCustomText = null
          } else {
            _tmpCustomText = _stmt.getText(_columnIndexOfCustomText)
          }
          val _tmpIsFinished: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsFinished)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsFinished).toInt()
          }
          _tmpIsFinished = _tmp?.let { it != 0 }
          val _tmpTotalEpisodes: Int?
          if (_stmt.isNull(_columnIndexOfTotalEpisodes)) {
            _tmpTotalEpisodes = null
          } else {
            _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          }
          val _tmpCurrentEpisodes: Int?
          if (_stmt.isNull(_columnIndexOfCurrentEpisodes)) {
            _tmpCurrentEpisodes = null
          } else {
            _tmpCurrentEpisodes = _stmt.getLong(_columnIndexOfCurrentEpisodes).toInt()
          }
          val _tmpVideoStatus: Int?
          if (_stmt.isNull(_columnIndexOfVideoStatus)) {
            _tmpVideoStatus = null
          } else {
            _tmpVideoStatus = _stmt.getLong(_columnIndexOfVideoStatus).toInt()
          }
          _item = PlayHistoryRecordWithMeta(
            record = PlayHistoryRecordEntity(
              viewerKey = _stmt.getText(_columnIndexOfViewerKey),
              videoId = _stmt.getLong(_columnIndexOfVideoId),
              playerCode = _stmt.getText(_columnIndexOfPlayerCode),
              episodeName = _stmt.getText(_columnIndexOfEpisodeName),
              episodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt(),
              playPositionMs = _stmt.getLong(_columnIndexOfPlayPositionMs),
              durationMs = _stmt.getLong(_columnIndexOfDurationMs),
              createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
              updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            ),
            videoTitle = _tmpVideoTitle,
            coverUrl = _tmpCoverUrl,
            updateSchedule = _tmpUpdateSchedule,
            customText = _tmpCustomText,
            isFinished = _tmpIsFinished,
            videoStatus = _tmpVideoStatus,
            totalEpisodes = _tmpTotalEpisodes,
            currentEpisodes = _tmpCurrentEpisodes,
          )
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Emits one viewer's markers and re-queries whenever play_history_delete_tombstone changes. The
   * viewerKey is captured here and bound again on every run.
   */
  public override fun observeDeleteTombstones(viewerKey: String): Flow<List<PlayHistoryTombstoneEntity>> {
    val _sql: String = "SELECT * FROM play_history_delete_tombstone WHERE viewerKey = ?"
    // Only the tombstone table is observed, so history writes alone never cause an emission here.
    return createFlow(db, false, arrayOf("play_history_delete_tombstone")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, viewerKey)
        val _columnIndexOfViewerKey: Int = getColumnIndexOrThrow(_stmt, "viewerKey")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<PlayHistoryTombstoneEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlayHistoryTombstoneEntity
          val _tmpViewerKey: String
          _tmpViewerKey = _stmt.getText(_columnIndexOfViewerKey)
          val _tmpVideoId: Long
          _tmpVideoId = _stmt.getLong(_columnIndexOfVideoId)
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          _item = PlayHistoryTombstoneEntity(_tmpViewerKey,_tmpVideoId,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Returns a Flow despite its name. It uses the same one-row-per-video pick and ordering as
   * observeAllRecentVideoHistory, with LIMIT 10 applied after sorting. Example: twelve videos with
   * history yield the ten whose chosen rows are newest.
   */
  public override fun getRecentVideoHistory(): Flow<List<PlayHistoryRecordWithMeta>> {
    val _sql: String = """
        |SELECT h.*, d.title AS videoTitle, d.coverUrl AS coverUrl, d.updateSchedule AS updateSchedule, d.customText AS customText, d.isFinished AS isFinished, d.totalEpisodes AS totalEpisodes, d.currentEpisodes AS currentEpisodes, d.videoStatus AS videoStatus FROM play_history h LEFT JOIN video_detail d ON h.videoId = d.videoId WHERE h.rowid IN (
        |        SELECT rowid FROM (
        |            SELECT rowid,
        |                   ROW_NUMBER() OVER (
        |                       PARTITION BY videoId
        |                       ORDER BY updatedAt DESC, createdAt DESC, rowid DESC
        |                   ) as rn
        |            FROM play_history
        |        ) WHERE rn = 1
        |    ) ORDER BY h.updatedAt DESC, h.createdAt DESC, h.rowid DESC LIMIT 10
        """.trimMargin()
    // It re-queries on changes to play_history or video_detail, the same trigger set as the full
    // observed list.
    return createFlow(db, false, arrayOf("play_history", "video_detail")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfViewerKey: Int = getColumnIndexOrThrow(_stmt, "viewerKey")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfEpisodeName: Int = getColumnIndexOrThrow(_stmt, "episodeName")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfPlayPositionMs: Int = getColumnIndexOrThrow(_stmt, "playPositionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfUpdateSchedule: Int = getColumnIndexOrThrow(_stmt, "updateSchedule")
        val _columnIndexOfCustomText: Int = getColumnIndexOrThrow(_stmt, "customText")
        val _columnIndexOfIsFinished: Int = getColumnIndexOrThrow(_stmt, "isFinished")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfCurrentEpisodes: Int = getColumnIndexOrThrow(_stmt, "currentEpisodes")
        val _columnIndexOfVideoStatus: Int = getColumnIndexOrThrow(_stmt, "videoStatus")
        val _result: MutableList<PlayHistoryRecordWithMeta> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlayHistoryRecordWithMeta
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpUpdateSchedule: String?
          if (_stmt.isNull(_columnIndexOfUpdateSchedule)) {
            _tmpUpdateSchedule = null
          } else {
            _tmpUpdateSchedule = _stmt.getText(_columnIndexOfUpdateSchedule)
          }
          val _tmpCustomText: String?
          if (_stmt.isNull(_columnIndexOfCustomText)) {
            _tmpCustomText = null
          } else {
            _tmpCustomText = _stmt.getText(_columnIndexOfCustomText)
          }
          val _tmpIsFinished: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsFinished)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsFinished).toInt()
          }
          _tmpIsFinished = _tmp?.let { it != 0 }
          val _tmpTotalEpisodes: Int?
          if (_stmt.isNull(_columnIndexOfTotalEpisodes)) {
            _tmpTotalEpisodes = null
          } else {
            _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          }
          val _tmpCurrentEpisodes: Int?
          if (_stmt.isNull(_columnIndexOfCurrentEpisodes)) {
            _tmpCurrentEpisodes = null
          } else {
            _tmpCurrentEpisodes = _stmt.getLong(_columnIndexOfCurrentEpisodes).toInt()
          }
          val _tmpVideoStatus: Int?
          if (_stmt.isNull(_columnIndexOfVideoStatus)) {
            _tmpVideoStatus = null
          } else {
            _tmpVideoStatus = _stmt.getLong(_columnIndexOfVideoStatus).toInt()
          }
          _item = PlayHistoryRecordWithMeta(
            record = PlayHistoryRecordEntity(
              viewerKey = _stmt.getText(_columnIndexOfViewerKey),
              videoId = _stmt.getLong(_columnIndexOfVideoId),
              playerCode = _stmt.getText(_columnIndexOfPlayerCode),
              episodeName = _stmt.getText(_columnIndexOfEpisodeName),
              episodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt(),
              playPositionMs = _stmt.getLong(_columnIndexOfPlayPositionMs),
              durationMs = _stmt.getLong(_columnIndexOfDurationMs),
              createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
              updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            ),
            videoTitle = _tmpVideoTitle,
            coverUrl = _tmpCoverUrl,
            updateSchedule = _tmpUpdateSchedule,
            customText = _tmpCustomText,
            isFinished = _tmpIsFinished,
            videoStatus = _tmpVideoStatus,
            totalEpisodes = _tmpTotalEpisodes,
            currentEpisodes = _tmpCurrentEpisodes,
          )
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Returns the single newest row among all viewers and videos, ordered by updatedAt only, so
   * equal timestamps are not broken further. Returns null when play_history is empty.
   */
  public override suspend fun getLatestHistory(): PlayHistoryRecordWithMeta? {
    val _sql: String = """
        |SELECT h.*, d.title AS videoTitle, d.coverUrl AS coverUrl, d.updateSchedule AS updateSchedule, d.customText AS customText, d.isFinished AS isFinished, d.totalEpisodes AS totalEpisodes, d.currentEpisodes AS currentEpisodes, d.videoStatus AS videoStatus FROM play_history h LEFT JOIN video_detail d ON h.videoId = d.videoId ORDER BY h.updatedAt DESC LIMIT 1
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfViewerKey: Int = getColumnIndexOrThrow(_stmt, "viewerKey")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfEpisodeName: Int = getColumnIndexOrThrow(_stmt, "episodeName")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfPlayPositionMs: Int = getColumnIndexOrThrow(_stmt, "playPositionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfUpdateSchedule: Int = getColumnIndexOrThrow(_stmt, "updateSchedule")
        val _columnIndexOfCustomText: Int = getColumnIndexOrThrow(_stmt, "customText")
        val _columnIndexOfIsFinished: Int = getColumnIndexOrThrow(_stmt, "isFinished")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfCurrentEpisodes: Int = getColumnIndexOrThrow(_stmt, "currentEpisodes")
        val _columnIndexOfVideoStatus: Int = getColumnIndexOrThrow(_stmt, "videoStatus")
        val _result: PlayHistoryRecordWithMeta?
        if (_stmt.step()) {
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpUpdateSchedule: String?
          if (_stmt.isNull(_columnIndexOfUpdateSchedule)) {
            _tmpUpdateSchedule = null
          } else {
            _tmpUpdateSchedule = _stmt.getText(_columnIndexOfUpdateSchedule)
          }
          val _tmpCustomText: String?
          if (_stmt.isNull(_columnIndexOfCustomText)) {
            _tmpCustomText = null
          } else {
            _tmpCustomText = _stmt.getText(_columnIndexOfCustomText)
          }
          val _tmpIsFinished: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsFinished)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsFinished).toInt()
          }
          _tmpIsFinished = _tmp?.let { it != 0 }
          val _tmpTotalEpisodes: Int?
          if (_stmt.isNull(_columnIndexOfTotalEpisodes)) {
            _tmpTotalEpisodes = null
          } else {
            _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          }
          val _tmpCurrentEpisodes: Int?
          if (_stmt.isNull(_columnIndexOfCurrentEpisodes)) {
            _tmpCurrentEpisodes = null
          } else {
            _tmpCurrentEpisodes = _stmt.getLong(_columnIndexOfCurrentEpisodes).toInt()
          }
          val _tmpVideoStatus: Int?
          if (_stmt.isNull(_columnIndexOfVideoStatus)) {
            _tmpVideoStatus = null
          } else {
            _tmpVideoStatus = _stmt.getLong(_columnIndexOfVideoStatus).toInt()
          }
          _result = PlayHistoryRecordWithMeta(
            record = PlayHistoryRecordEntity(
              viewerKey = _stmt.getText(_columnIndexOfViewerKey),
              videoId = _stmt.getLong(_columnIndexOfVideoId),
              playerCode = _stmt.getText(_columnIndexOfPlayerCode),
              episodeName = _stmt.getText(_columnIndexOfEpisodeName),
              episodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt(),
              playPositionMs = _stmt.getLong(_columnIndexOfPlayPositionMs),
              durationMs = _stmt.getLong(_columnIndexOfDurationMs),
              createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
              updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            ),
            videoTitle = _tmpVideoTitle,
            coverUrl = _tmpCoverUrl,
            updateSchedule = _tmpUpdateSchedule,
            customText = _tmpCustomText,
            isFinished = _tmpIsFinished,
            videoStatus = _tmpVideoStatus,
            totalEpisodes = _tmpTotalEpisodes,
            currentEpisodes = _tmpCurrentEpisodes,
          )
        } else {
          _result = null
        }
        _result
      }
    }
  }

  /**
   * DISTINCT collapses all viewers' and episodes' rows to one id per video. Index 0 is used
   * because the result has only that one column. The query fixes no order, and an empty table
   * yields an empty list.
   */
  public override suspend fun listAllVideoIds(): List<Long> {
    val _sql: String = "SELECT DISTINCT videoId FROM play_history"
    return performSuspending(db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Covers markers of every viewer, so a video marked by two viewers appears once.
   */
  public override suspend fun listAllTombstoneVideoIds(): List<Long> {
    val _sql: String = "SELECT DISTINCT videoId FROM play_history_delete_tombstone"
    return performSuspending(db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Empty because every column here is bound and read as plain text or integer, with no type
   * converter in the mapping.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
