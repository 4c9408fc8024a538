/*
 * Stores and reads video download tasks, their parts and two export snapshot tables through Room's
 * SQLite driver API, mapping each row to a Kotlin entity. Writes run through performSuspending on
 * a writable connection inside a transaction, while one-shot reads use a read-only connection
 * without one. The two observe methods wrap their queries in createFlow so they run again whenever
 * one of the listed tables changes. Each query binds its arguments by 1-based index, finds column
 * positions, steps through the rows and closes the statement in a finally block or a use call. The
 * part status values live only as string literals in the UPDATE statements, such as 'PAUSED',
 * 'FAILED', 'QUEUED' and 'WAITING_CREDENTIAL', and the list queries filter on those same literals,
 * so both sides must agree. observeAllTasks joins tasks to parts in two passes over one statement,
 * with fetchVideoPartsRelationship batching the task vids into IN lists between the passes.
 */
package com.yy.myuko.business.videodownload.persistence

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds one RoomDatabase and six statement adapters built once in init. Each DAO method gets a
 * connection from that database for the length of one call, so no prepared statement outlives the
 * method that prepared it. The Suppress annotation silences unchecked-cast and deprecation
 * warnings for the whole class.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class VideoDownloadDao_Impl(
  __db: RoomDatabase,
) : VideoDownloadDao {
  /**
   * The only source of connections: every method hands it to performSuspending,
   * performInTransactionSuspending or createFlow, which choose the connection and open or commit
   * the transaction.
   */
  private val __db: RoomDatabase

  /**
   * Upsert adapter for tasks, used by insertTask: a row whose vid already exists is replaced by
   * the bound values.
   */
  private val __insertAdapterOfVideoTaskEntity: EntityInsertAdapter<VideoTaskEntity>

  /**
   * Same eight columns as the adapter above, but a key conflict skips the row, so insertTaskIgnore
   * never overwrites a stored task.
   */
  private val __insertAdapterOfVideoTaskEntity_1: EntityInsertAdapter<VideoTaskEntity>

  /**
   * Upsert adapter for parts, used by insertPart; it shares the nullif id rule described at its
   * query.
   */
  private val __insertAdapterOfVideoPartEntity: EntityInsertAdapter<VideoPartEntity>

  /**
   * Insert-if-absent adapter for parts, used by insertPartIgnore; a clash on the id leaves the
   * stored part as it was.
   */
  private val __insertAdapterOfVideoPartEntity_1: EntityInsertAdapter<VideoPartEntity>

  /**
   * Deletes a task by its vid alone, used by deleteTask.
   */
  private val __deleteAdapterOfVideoTaskEntity: EntityDeleteOrUpdateAdapter<VideoTaskEntity>

  /**
   * Deletes a part by its id alone, used by deletePart.
   */
  private val __deleteAdapterOfVideoPartEntity: EntityDeleteOrUpdateAdapter<VideoPartEntity>
  /**
   * Each adapter only knows its SQL text and how to bind one entity into it. The connection comes
   * from the calling method, which lets the same adapter object serve every call without holding
   * state between them.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfVideoTaskEntity = object : EntityInsertAdapter<VideoTaskEntity>() {
      // With INSERT OR REPLACE, SQLite deletes any row that clashes on a unique key and then
      // inserts this one, so the stored row holds exactly the bound values and nothing from the
      // old row. The eight placeholders must stay in the order of the bind calls below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `video_task` (`vid`,`coverUrl`,`coverLocalPath`,`createdAt`,`lastAccessedAt`,`totalSizeBytes`,`legacyVid`,`localOnly`) VALUES (?,?,?,?,?,?,?,?)"

      // Binds slots 1 to 8 in placeholder order. The nullable fields coverLocalPath and legacyVid
      // get SQL NULL when the entity holds null, because the driver has no single bind call for an
      // optional value.
      protected override fun bind(statement: SQLiteStatement, entity: VideoTaskEntity) {
        statement.bindLong(1, entity.vid)
        statement.bindText(2, entity.coverUrl)
        val _tmpCoverLocalPath: String? = entity.coverLocalPath
        if (_tmpCoverLocalPath == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpCoverLocalPath)
        }
        statement.bindLong(4, entity.createdAt)
        statement.bindLong(5, entity.lastAccessedAt)
        statement.bindLong(6, entity.totalSizeBytes)
        val _tmpLegacyVid: Long? = entity.legacyVid
        if (_tmpLegacyVid == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpLegacyVid)
        }
        // SQLite has no boolean type, so localOnly goes in as 1 or 0. The readers turn it back
        // with != 0, and listMappedLegacyVids filters on localOnly = 0, which matches only rows
        // written with false.
        val _tmp: Int = if (entity.localOnly) 1 else 0
        statement.bindLong(8, _tmp.toLong())
      }
    }
    this.__insertAdapterOfVideoTaskEntity_1 = object : EntityInsertAdapter<VideoTaskEntity>() {
      // Differs from the replace adapter only in OR IGNORE: on a key clash the statement does
      // nothing and raises no error, and the stored task keeps all of its old values, including
      // lastAccessedAt and totalSizeBytes.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `video_task` (`vid`,`coverUrl`,`coverLocalPath`,`createdAt`,`lastAccessedAt`,`totalSizeBytes`,`legacyVid`,`localOnly`) VALUES (?,?,?,?,?,?,?,?)"

      // Binds exactly as the replace adapter does; a change to the column list or its order must
      // be made in both adapters and in both SQL strings.
      protected override fun bind(statement: SQLiteStatement, entity: VideoTaskEntity) {
        statement.bindLong(1, entity.vid)
        statement.bindText(2, entity.coverUrl)
        val _tmpCoverLocalPath: String? = entity.coverLocalPath
        if (_tmpCoverLocalPath == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpCoverLocalPath)
        }
        statement.bindLong(4, entity.createdAt)
        statement.bindLong(5, entity.lastAccessedAt)
        statement.bindLong(6, entity.totalSizeBytes)
        val _tmpLegacyVid: Long? = entity.legacyVid
        if (_tmpLegacyVid == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpLegacyVid)
        }
        val _tmp: Int = if (entity.localOnly) 1 else 0
        statement.bindLong(8, _tmp.toLong())
      }
    }
    this.__insertAdapterOfVideoPartEntity = object : EntityInsertAdapter<VideoPartEntity>() {
      // nullif(?, 0) stores NULL when the bound id is 0, so an entity built with id 0 lets SQLite
      // choose the row id. Any non-zero id is written as given and, under REPLACE, takes the place
      // of the part that already has that id. The 21 column names must line up one for one with
      // the 21 bind indexes below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `video_part` (`id`,`vid`,`playerCode`,`sourceUrl`,`localPath`,`protocolType`,`mediaFileExt`,`status`,`progress`,`downloadedBytes`,`totalBytes`,`hlsSegmentIndex`,`hlsSegmentCount`,`retryCount`,`errorMessage`,`updatedAt`,`quality`,`episodeNum`,`headersJson`,`sourceFingerprint`,`qualityLabel`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Slot 1 takes the entity id, which the nullif in the SQL may swap for NULL; slots 2 to 21
      // follow the column list in order.
      protected override fun bind(statement: SQLiteStatement, entity: VideoPartEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.vid)
        statement.bindText(3, entity.playerCode)
        statement.bindText(4, entity.sourceUrl)
        statement.bindText(5, entity.localPath)
        // protocolType, mediaFileExt, errorMessage, headersJson, sourceFingerprint and
        // qualityLabel are the nullable text columns; each gets bindNull on null so the stored
        // value is SQL NULL, not an empty string.
        val _tmpProtocolType: String? = entity.protocolType
        if (_tmpProtocolType == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpProtocolType)
        }
        val _tmpMediaFileExt: String? = entity.mediaFileExt
        if (_tmpMediaFileExt == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpMediaFileExt)
        }
        statement.bindText(8, entity.status)
        // The Float progress is widened to Double for binding. Widening is exact, so 0.25f is
        // stored as 0.25 and reads back as 0.25f through getDouble().toFloat().
        statement.bindDouble(9, entity.progress.toDouble())
        statement.bindLong(10, entity.downloadedBytes)
        statement.bindLong(11, entity.totalBytes)
        // Int fields go in through toLong. The readers narrow them with toInt, which keeps only
        // the low 32 bits, so a stored 4294967297 would read back as 1.
        statement.bindLong(12, entity.hlsSegmentIndex.toLong())
        statement.bindLong(13, entity.hlsSegmentCount.toLong())
        statement.bindLong(14, entity.retryCount.toLong())
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpErrorMessage)
        }
        statement.bindLong(16, entity.updatedAt)
        statement.bindText(17, entity.quality)
        statement.bindLong(18, entity.episodeNum.toLong())
        val _tmpHeadersJson: String? = entity.headersJson
        if (_tmpHeadersJson == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpHeadersJson)
        }
        val _tmpSourceFingerprint: String? = entity.sourceFingerprint
        if (_tmpSourceFingerprint == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpSourceFingerprint)
        }
        val _tmpQualityLabel: String? = entity.qualityLabel
        if (_tmpQualityLabel == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpQualityLabel)
        }
      }
    }
    this.__insertAdapterOfVideoPartEntity_1 = object : EntityInsertAdapter<VideoPartEntity>() {
      // OR IGNORE together with the nullif rule: id 0 always becomes a new row, while a non-zero
      // id that already exists leaves the stored part unchanged and inserts nothing.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `video_part` (`id`,`vid`,`playerCode`,`sourceUrl`,`localPath`,`protocolType`,`mediaFileExt`,`status`,`progress`,`downloadedBytes`,`totalBytes`,`hlsSegmentIndex`,`hlsSegmentCount`,`retryCount`,`errorMessage`,`updatedAt`,`quality`,`episodeNum`,`headersJson`,`sourceFingerprint`,`qualityLabel`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Must bind the same 21 slots in the same order as the replace adapter for parts.
      protected override fun bind(statement: SQLiteStatement, entity: VideoPartEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.vid)
        statement.bindText(3, entity.playerCode)
        statement.bindText(4, entity.sourceUrl)
        statement.bindText(5, entity.localPath)
        val _tmpProtocolType: String? = entity.protocolType
        if (_tmpProtocolType == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpProtocolType)
        }
        val _tmpMediaFileExt: String? = entity.mediaFileExt
        if (_tmpMediaFileExt == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpMediaFileExt)
        }
        statement.bindText(8, entity.status)
        statement.bindDouble(9, entity.progress.toDouble())
        statement.bindLong(10, entity.downloadedBytes)
        statement.bindLong(11, entity.totalBytes)
        statement.bindLong(12, entity.hlsSegmentIndex.toLong())
        statement.bindLong(13, entity.hlsSegmentCount.toLong())
        statement.bindLong(14, entity.retryCount.toLong())
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpErrorMessage)
        }
        statement.bindLong(16, entity.updatedAt)
        statement.bindText(17, entity.quality)
        statement.bindLong(18, entity.episodeNum.toLong())
        val _tmpHeadersJson: String? = entity.headersJson
        if (_tmpHeadersJson == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpHeadersJson)
        }
        val _tmpSourceFingerprint: String? = entity.sourceFingerprint
        if (_tmpSourceFingerprint == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpSourceFingerprint)
        }
        val _tmpQualityLabel: String? = entity.qualityLabel
        if (_tmpQualityLabel == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpQualityLabel)
        }
      }
    }
    this.__deleteAdapterOfVideoTaskEntity = object : EntityDeleteOrUpdateAdapter<VideoTaskEntity>() {
      // Matches on the primary key alone: every other field of the passed entity is ignored, and a
      // vid with no row deletes nothing and raises no error.
      protected override fun createQuery(): String = "DELETE FROM `video_task` WHERE `vid` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: VideoTaskEntity) {
        statement.bindLong(1, entity.vid)
      }
    }
    this.__deleteAdapterOfVideoPartEntity = object : EntityDeleteOrUpdateAdapter<VideoPartEntity>() {
      // Removes at most one part, the one whose id equals the entity's id; the vid and status
      // carried by the entity do not take part in the match.
      protected override fun createQuery(): String = "DELETE FROM `video_part` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: VideoPartEntity) {
        statement.bindLong(1, entity.id)
      }
    }
  }

  /**
   * performSuspending(__db, false, true) means a writable connection and a transaction. With the
   * replace adapter, a second call for the same vid leaves only the values of the latest call.
   */
  public override suspend fun insertTask(task: VideoTaskEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVideoTaskEntity.insert(_connection, task)
  }

  /**
   * Same transaction setup as insertTask, but through the ignore adapter, so calling it for a vid
   * that is already stored keeps the newer stored values instead of rolling them back.
   */
  public override suspend fun insertTaskIgnore(task: VideoTaskEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVideoTaskEntity_1.insert(_connection, task)
  }

  /**
   * Returns the row id from insertAndReturnId. When the entity carried id 0, that value is how the
   * caller learns the id SQLite chose for the new part.
   */
  public override suspend fun insertPart(part: VideoPartEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfVideoPartEntity.insertAndReturnId(_connection, part)
    _result
  }

  /**
   * Returns insertAndReturnId's result for the ignore adapter. When an existing id makes SQLite
   * skip the row, nothing was inserted, so the value does not describe a freshly written part.
   */
  public override suspend fun insertPartIgnore(part: VideoPartEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfVideoPartEntity_1.insertAndReturnId(_connection, part)
    _result
  }

  /**
   * Runs the vid-only delete in its own write transaction; the entity's other fields do not need
   * to match the stored row.
   */
  public override suspend fun deleteTask(task: VideoTaskEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfVideoTaskEntity.handle(_connection, task)
  }

  /**
   * Deletes one part by id in a write transaction; a stale copy of the entity still deletes the
   * current row with that id.
   */
  public override suspend fun deletePart(part: VideoPartEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfVideoPartEntity.handle(_connection, part)
  }

  /**
   * Runs the interface's own body for this method inside one Room transaction, so every statement
   * it issues commits together, or none of them take effect if one throws.
   */
  public override suspend fun clearMediaSnapshotExport(): Unit {
    return performInTransactionSuspending(__db) {
      super@VideoDownloadDao_Impl.clearMediaSnapshotExport()
    }
  }

  /**
   * Empties the export task snapshot table with one unfiltered DELETE. step() runs it to
   * completion, and the finally block closes the statement even when the step throws.
   */
  public override suspend fun deleteAllMediaSnapshotExportTasks(): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM media_snapshot_export_task")
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same pattern for the export part snapshot table: one unfiltered DELETE in a write transaction,
   * with the statement closed in finally.
   */
  public override suspend fun deleteAllMediaSnapshotExportParts(): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM media_snapshot_export_part")
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs the interface's own replaceLegacyTask body inside one transaction, so all its reads and
   * writes for legacyVid and the new task apply as one unit, and a failure part way leaves the
   * tables as they were before the call.
   */
  public override suspend fun replaceLegacyTask(legacyVid: Long, task: VideoTaskEntity): Unit {
    return performInTransactionSuspending(__db) {
      super@VideoDownloadDao_Impl.replaceLegacyTask(legacyVid, task)
    }
  }

  /**
   * Overwrites totalSizeBytes for one task. An unknown vid matches no row, changes nothing and
   * reports nothing, since the method returns Unit.
   */
  public override suspend fun updateTaskSize(vid: Long, totalSizeBytes: Long) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "UPDATE video_task SET totalSizeBytes = ? WHERE vid = ?"
      // use closes the prepared statement after step returns or throws, the same guarantee the
      // try/finally blocks give in the read methods.
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, totalSizeBytes)
        _argIndex = 2
        _stmt.bindLong(_argIndex, vid)
        _stmt.step()
      }
    }
  }

  /**
   * Writes one progress checkpoint in a single UPDATE, so progress, both byte counts, the HLS
   * segment index and updatedAt are never out of step on disk. status, retryCount and the source
   * fields are left as stored.
   */
  public override suspend fun updateProgress(
    id: Long,
    progress: Float,
    downloadedBytes: Long,
    totalBytes: Long,
    hlsSegmentIndex: Int,
    updatedAt: Long,
  ) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "UPDATE video_part SET progress = ?, downloadedBytes = ?, totalBytes = ?, hlsSegmentIndex = ?, updatedAt = ? WHERE id = ?"
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // Bound as Double to match the storage used by the insert adapters and the
        // getDouble().toFloat() readers.
        _stmt.bindDouble(_argIndex, progress.toDouble())
        _argIndex = 2
        _stmt.bindLong(_argIndex, downloadedBytes)
        _argIndex = 3
        _stmt.bindLong(_argIndex, totalBytes)
        _argIndex = 4
        // Int index widened to Long for the driver; readers narrow it back with toInt.
        _stmt.bindLong(_argIndex, hlsSegmentIndex.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 6
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      }
    }
  }

  /**
   * Records what a probe found about a part: protocol type, file extension and HLS segment count.
   * Passing null for protocolType or mediaFileExt stores SQL NULL and clears an earlier value
   * rather than keeping it.
   */
  public override suspend fun updateProtocolInfo(
    id: Long,
    protocolType: String?,
    mediaFileExt: String?,
    hlsSegmentCount: Int,
    updatedAt: Long,
  ) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "UPDATE video_part SET protocolType = ?, mediaFileExt = ?, hlsSegmentCount = ?, updatedAt = ? WHERE id = ?"
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // A null argument needs bindNull, because bindText takes only a non-null String.
        if (protocolType == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, protocolType)
        }
        _argIndex = 2
        if (mediaFileExt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, mediaFileExt)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, hlsSegmentCount.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 5
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      }
    }
  }

  /**
   * Stores whatever status string the caller passes. The SQL does not check it against the
   * literals the list queries filter on, so an unknown value drops the part out of
   * getInFlightParts, getUnfinishedParts and listCompletedParts alike.
   */
  public override suspend fun updateStatus(
    id: Long,
    status: String,
    updatedAt: Long,
  ) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "UPDATE video_part SET status = ?, updatedAt = ? WHERE id = ?"
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      }
    }
  }

  /**
   * Hard-codes status 'PAUSED' and stores a non-null reason. getStorageFullPausedParts later finds
   * such rows by matching this errorMessage with LIKE.
   */
  public override suspend fun pauseWithReason(
    id: Long,
    errorMessage: String,
    updatedAt: Long,
  ) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "UPDATE video_part SET status = 'PAUSED', errorMessage = ?, updatedAt = ? WHERE id = ?"
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, errorMessage)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      }
    }
  }

  /**
   * Pauses with errorMessage set to NULL. Such a row can no longer match
   * getStorageFullPausedParts, since NULL LIKE any pattern is never true in SQL.
   */
  public override suspend fun pauseClearingReason(id: Long, updatedAt: Long) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "UPDATE video_part SET status = 'PAUSED', errorMessage = NULL, updatedAt = ? WHERE id = ?"
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      }
    }
  }

  /**
   * Sets status 'FAILED' and increments retryCount inside the SQL, so the increment starts from
   * the stored value: a part at retryCount 2 ends at 3 even if the caller holds an older copy that
   * still says 1.
   */
  public override suspend fun updateFailure(
    id: Long,
    errorMessage: String?,
    updatedAt: Long,
  ) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "UPDATE video_part SET status = 'FAILED', errorMessage = ?, retryCount = retryCount + 1, updatedAt = ? WHERE id = ?"
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // A null errorMessage stores SQL NULL, so a failure can be recorded without a reason while
        // retryCount still rises.
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, errorMessage)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      }
    }
  }

  /**
   * Changes only the message and updatedAt; status, progress and retryCount keep their stored
   * values, unlike updateFailure and the pause methods.
   */
  public override suspend fun updateErrorMessage(
    id: Long,
    errorMessage: String?,
    updatedAt: Long,
  ) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "UPDATE video_part SET errorMessage = ?, updatedAt = ? WHERE id = ?"
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, errorMessage)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      }
    }
  }

  /**
   * Swaps the download URL and its header JSON while leaving progress, status and fingerprint as
   * stored. A null headersJson stores NULL and so drops earlier headers.
   */
  public override suspend fun updateSourceCredential(
    id: Long,
    sourceUrl: String,
    headersJson: String?,
    updatedAt: Long,
  ) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = """
        |
        |        UPDATE video_part
        |        SET sourceUrl = ?,
        |            headersJson = ?,
        |            updatedAt = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceUrl)
        _argIndex = 2
        if (headersJson == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, headersJson)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      }
    }
  }

  /**
   * Stores the fingerprint together with the protocol facts in one statement, so the four values
   * always come from the same inspection; any of the three text values may be cleared with null.
   */
  public override suspend fun updateSourceInspection(
    id: Long,
    sourceFingerprint: String?,
    protocolType: String?,
    mediaFileExt: String?,
    hlsSegmentCount: Int,
    updatedAt: Long,
  ) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = """
        |
        |        UPDATE video_part
        |        SET sourceFingerprint = ?,
        |            protocolType = ?,
        |            mediaFileExt = ?,
        |            hlsSegmentCount = ?,
        |            updatedAt = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        if (sourceFingerprint == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, sourceFingerprint)
        }
        _argIndex = 2
        if (protocolType == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, protocolType)
        }
        _argIndex = 3
        if (mediaFileExt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, mediaFileExt)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, hlsSegmentCount.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 6
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      }
    }
  }

  /**
   * Updates lastAccessedAt, the sort key of observeAllTasks. Because that flow watches video_task,
   * this write triggers a new emission in which the task can move up the list.
   */
  public override suspend fun updateLastAccessed(vid: Long, lastAccessedAt: Long) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "UPDATE video_task SET lastAccessedAt = ? WHERE vid = ?"
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, lastAccessedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, vid)
        _stmt.step()
      }
    }
  }

  /**
   * Resets a part to a fresh 'QUEUED' state with a new source. Every checkpoint counter goes to 0,
   * the protocol facts and the error go to NULL, and retryCount restarts at 0: a part at progress
   * 0.6 with 600 downloaded bytes, segment 12 of 20 and retryCount 3 ends with all of those at 0.
   */
  public override suspend fun prepareRetryFromBeginning(
    id: Long,
    sourceUrl: String,
    headersJson: String?,
    sourceFingerprint: String?,
    updatedAt: Long,
  ) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = """
        |
        |        UPDATE video_part
        |        SET sourceUrl = ?,
        |            headersJson = ?,
        |            sourceFingerprint = ?,
        |            protocolType = NULL,
        |            mediaFileExt = NULL,
        |            status = 'QUEUED',
        |            progress = 0,
        |            downloadedBytes = 0,
        |            totalBytes = 0,
        |            hlsSegmentIndex = 0,
        |            hlsSegmentCount = 0,
        |            retryCount = 0,
        |            errorMessage = NULL,
        |            updatedAt = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // sourceUrl is required here, while headersJson and sourceFingerprint may be cleared with
        // null.
        _stmt.bindText(_argIndex, sourceUrl)
        _argIndex = 2
        if (headersJson == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, headersJson)
        }
        _argIndex = 3
        if (sourceFingerprint == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, sourceFingerprint)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 5
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      }
    }
  }

  /**
   * The same full reset as prepareRetryFromBeginning but without a new source: sourceUrl becomes
   * an empty string, since the readers take it as non-null text, headers and fingerprint become
   * NULL, and status becomes 'WAITING_CREDENTIAL', which getInFlightParts includes and
   * getUnfinishedParts does not.
   */
  public override suspend fun prepareWaitingFromBeginning(id: Long, updatedAt: Long) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = """
        |
        |        UPDATE video_part
        |        SET sourceUrl = '',
        |            headersJson = NULL,
        |            sourceFingerprint = NULL,
        |            protocolType = NULL,
        |            mediaFileExt = NULL,
        |            status = 'WAITING_CREDENTIAL',
        |            progress = 0,
        |            downloadedBytes = 0,
        |            totalBytes = 0,
        |            hlsSegmentIndex = 0,
        |            hlsSegmentCount = 0,
        |            retryCount = 0,
        |            errorMessage = NULL,
        |            updatedAt = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      }
    }
  }

  /**
   * Requeues a part while keeping progress, downloadedBytes, totalBytes, hlsSegmentIndex and
   * retryCount as stored, so a download can go on from its checkpoint. Only the source, its
   * fingerprint, the protocol facts and the segment count are replaced, and the error is cleared.
   */
  public override suspend fun prepareRetryPreservingCheckpoint(
    id: Long,
    sourceUrl: String,
    headersJson: String?,
    sourceFingerprint: String,
    protocolType: String,
    mediaFileExt: String?,
    hlsSegmentCount: Int,
    updatedAt: Long,
  ) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = """
        |
        |        UPDATE video_part
        |        SET sourceUrl = ?,
        |            headersJson = ?,
        |            sourceFingerprint = ?,
        |            protocolType = ?,
        |            mediaFileExt = ?,
        |            hlsSegmentCount = ?,
        |            status = 'QUEUED',
        |            errorMessage = NULL,
        |            updatedAt = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceUrl)
        _argIndex = 2
        if (headersJson == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, headersJson)
        }
        _argIndex = 3
        // sourceFingerprint and protocolType are non-null parameters here, so they are bound with
        // bindText without a null branch, unlike in the reset methods above.
        _stmt.bindText(_argIndex, sourceFingerprint)
        _argIndex = 4
        _stmt.bindText(_argIndex, protocolType)
        _argIndex = 5
        if (mediaFileExt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, mediaFileExt)
        }
        _argIndex = 6
        _stmt.bindLong(_argIndex, hlsSegmentCount.toLong())
        _argIndex = 7
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 8
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      }
    }
  }

  /**
   * Emits every task with its parts, most recently accessed first. createFlow gets both table
   * names, so a write to video_part alone also re-runs the query. inTransaction is true, so both
   * passes and the part fetch read one consistent snapshot.
   */
  public override fun observeAllTasks(): Flow<List<VideoTaskWithParts>> {
    val _sql: String = "SELECT * FROM video_task ORDER BY lastAccessedAt DESC"
    return createFlow(__db, true, arrayOf("video_part", "video_task")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfVid: Int = getColumnIndexOrThrow(_stmt, "vid")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfCoverLocalPath: Int = getColumnIndexOrThrow(_stmt, "coverLocalPath")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastAccessedAt: Int = getColumnIndexOrThrow(_stmt, "lastAccessedAt")
        val _columnIndexOfTotalSizeBytes: Int = getColumnIndexOrThrow(_stmt, "totalSizeBytes")
        val _columnIndexOfLegacyVid: Int = getColumnIndexOrThrow(_stmt, "legacyVid")
        val _columnIndexOfLocalOnly: Int = getColumnIndexOrThrow(_stmt, "localOnly")
        // Keyed by task vid, with one list per distinct task; fetchVideoPartsRelationship fills
        // these lists in place between the two passes.
        val _collectionParts: LongSparseArray<MutableList<VideoPartEntity>> = LongSparseArray<MutableList<VideoPartEntity>>()
        // The first pass only collects keys. The containsKey check creates one list per vid, so
        // rows repeating a vid would share the same list.
        while (_stmt.step()) {
          val _tmpKey: Long = _stmt.getLong(_columnIndexOfVid)
          if (!_collectionParts.containsKey(_tmpKey)) {
            _collectionParts.put(_tmpKey, mutableListOf<VideoPartEntity>())
          }
        }
        // reset rewinds the same prepared statement so the second pass reads the rows again
        // without preparing the SQL a second time.
        _stmt.reset()
        // Has to run between the two passes: the map must hold every key before the batched query,
        // and the lists must be filled before the second pass wraps them into results.
        fetchVideoPartsRelationship(_connection, _collectionParts)
        val _result: MutableList<VideoTaskWithParts> = mutableListOf<VideoTaskWithParts>()
        while (_stmt.step()) {
          val _item: VideoTaskWithParts
          val _tmpVid: Long = _stmt.getLong(_columnIndexOfVid)
          val _tmpCoverUrl: String
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          val _tmpCoverLocalPath: String?
          if (_stmt.isNull(_columnIndexOfCoverLocalPath)) {
            _tmpCoverLocalPath = null
          } else {
            _tmpCoverLocalPath = _stmt.getText(_columnIndexOfCoverLocalPath)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastAccessedAt: Long
          _tmpLastAccessedAt = _stmt.getLong(_columnIndexOfLastAccessedAt)
          val _tmpTotalSizeBytes: Long
          _tmpTotalSizeBytes = _stmt.getLong(_columnIndexOfTotalSizeBytes)
          val _tmpLegacyVid: Long?
          if (_stmt.isNull(_columnIndexOfLegacyVid)) {
            _tmpLegacyVid = null
          } else {
            _tmpLegacyVid = _stmt.getLong(_columnIndexOfLegacyVid)
          }
          val _tmpLocalOnly: Int
          // Read as an Int here and compared with != 0 when the entity is built, the same 1/0
          // convention the insert adapters write.
          _tmpLocalOnly = _stmt.getLong(_columnIndexOfLocalOnly).toInt()
          val _tmpParent: VideoTaskEntity
          _tmpParent = VideoTaskEntity(_tmpVid,_tmpCoverUrl,_tmpCoverLocalPath,_tmpCreatedAt,_tmpLastAccessedAt,_tmpTotalSizeBytes,_tmpLegacyVid,_tmpLocalOnly
              != 0)
          val _tmpChildrenKey: Long = _stmt.getLong(_columnIndexOfVid)
          // Every vid read in this pass was put into the map during the first pass over the same
          // rows, so the lookup finds a list; a task with no parts gets the empty list created
          // back then, not a missing entry.
          val _tmpChildrenCollection: MutableList<VideoPartEntity>? = _collectionParts.get(_tmpChildrenKey)
          if (_tmpChildrenCollection == null) {
            error("Required value was null.")
          } else {
            _item = VideoTaskWithParts(_tmpParent, _tmpChildrenCollection)
            _result.add(_item)
          }
        }
        // Becomes the emitted value; with no task rows it is an empty list, and
        // fetchVideoPartsRelationship returned early on the empty map.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getTask(vid: Long): VideoTaskEntity? {
    val _sql: String = "SELECT * FROM video_task WHERE vid = ?"
    // performSuspending(__db, true, false) asks for a read-only connection without a transaction,
    // the setup every one-shot read in this class uses.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, vid)
        // Positions are looked up by name because the query uses SELECT *, so extra table columns
        // do not shift the mapping; a renamed or dropped column throws here before any row is
        // read.
        val _columnIndexOfVid: Int = getColumnIndexOrThrow(_stmt, "vid")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfCoverLocalPath: Int = getColumnIndexOrThrow(_stmt, "coverLocalPath")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastAccessedAt: Int = getColumnIndexOrThrow(_stmt, "lastAccessedAt")
        val _columnIndexOfTotalSizeBytes: Int = getColumnIndexOrThrow(_stmt, "totalSizeBytes")
        val _columnIndexOfLegacyVid: Int = getColumnIndexOrThrow(_stmt, "legacyVid")
        val _columnIndexOfLocalOnly: Int = getColumnIndexOrThrow(_stmt, "localOnly")
        val _result: VideoTaskEntity?
        if (_stmt.step()) {
          val _tmpVid: Long
          _tmpVid = _stmt.getLong(_columnIndexOfVid)
          val _tmpCoverUrl: String
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          val _tmpCoverLocalPath: String?
          if (_stmt.isNull(_columnIndexOfCoverLocalPath)) {
            _tmpCoverLocalPath = null
          } else {
            _tmpCoverLocalPath = _stmt.getText(_columnIndexOfCoverLocalPath)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastAccessedAt: Long
          _tmpLastAccessedAt = _stmt.getLong(_columnIndexOfLastAccessedAt)
          val _tmpTotalSizeBytes: Long
          _tmpTotalSizeBytes = _stmt.getLong(_columnIndexOfTotalSizeBytes)
          val _tmpLegacyVid: Long?
          if (_stmt.isNull(_columnIndexOfLegacyVid)) {
            _tmpLegacyVid = null
          } else {
            _tmpLegacyVid = _stmt.getLong(_columnIndexOfLegacyVid)
          }
          val _tmpLocalOnly: Boolean
          val _tmp: Int
          // Stored as 1 or 0 by the insert adapters; any non-zero value reads as true.
          _tmp = _stmt.getLong(_columnIndexOfLocalOnly).toInt()
          _tmpLocalOnly = _tmp != 0
          _result = VideoTaskEntity(_tmpVid,_tmpCoverUrl,_tmpCoverLocalPath,_tmpCreatedAt,_tmpLastAccessedAt,_tmpTotalSizeBytes,_tmpLegacyVid,_tmpLocalOnly)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists legacy-to-current vid pairs for tasks that are not local-only. Positions 0 and 1 follow
   * the explicit SELECT order, so swapping the columns in the SQL swaps the pair. The IS NOT NULL
   * filter is what makes the plain getLong on column 0 valid.
   */
  public override suspend fun listMappedLegacyVids(): List<LegacyVidProjection> {
    val _sql: String = "SELECT legacyVid, vid FROM video_task WHERE legacyVid IS NOT NULL AND localOnly = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<LegacyVidProjection> = mutableListOf<LegacyVidProjection>()
        while (_stmt.step()) {
          val _item: LegacyVidProjection
          val _tmpLegacyVid: Long
          _tmpLegacyVid = _stmt.getLong(0)
          val _tmpVid: Long
          _tmpVid = _stmt.getLong(1)
          _item = LegacyVidProjection(_tmpLegacyVid,_tmpVid)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the whole export task snapshot table in the order SQLite returns it; defaultAspectRatio
   * is the only nullable column and comes back as null when stored as NULL.
   */
  public override suspend fun listMediaSnapshotExportTasks(): List<MediaSnapshotExportTaskEntity> {
    val _sql: String = "SELECT * FROM media_snapshot_export_task"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfVid: Int = getColumnIndexOrThrow(_stmt, "vid")
        val _columnIndexOfVideoName: Int = getColumnIndexOrThrow(_stmt, "videoName")
        val _columnIndexOfDefaultAspectRatio: Int = getColumnIndexOrThrow(_stmt,
            "defaultAspectRatio")
        val _result: MutableList<MediaSnapshotExportTaskEntity> = mutableListOf<MediaSnapshotExportTaskEntity>()
        while (_stmt.step()) {
          val _item: MediaSnapshotExportTaskEntity
          val _tmpVid: Long
          _tmpVid = _stmt.getLong(_columnIndexOfVid)
          val _tmpVideoName: String
          _tmpVideoName = _stmt.getText(_columnIndexOfVideoName)
          val _tmpDefaultAspectRatio: String?
          if (_stmt.isNull(_columnIndexOfDefaultAspectRatio)) {
            _tmpDefaultAspectRatio = null
          } else {
            _tmpDefaultAspectRatio = _stmt.getText(_columnIndexOfDefaultAspectRatio)
          }
          _item = MediaSnapshotExportTaskEntity(_tmpVid,_tmpVideoName,_tmpDefaultAspectRatio)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every export part row; episodeNum is narrowed from Long with toInt, and the three text
   * columns are read as non-null.
   */
  public override suspend fun listMediaSnapshotExportParts(): List<MediaSnapshotExportPartEntity> {
    val _sql: String = "SELECT * FROM media_snapshot_export_part"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfVid: Int = getColumnIndexOrThrow(_stmt, "vid")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfPlayerName: Int = getColumnIndexOrThrow(_stmt, "playerName")
        val _columnIndexOfEpisodeName: Int = getColumnIndexOrThrow(_stmt, "episodeName")
        val _result: MutableList<MediaSnapshotExportPartEntity> = mutableListOf<MediaSnapshotExportPartEntity>()
        while (_stmt.step()) {
          val _item: MediaSnapshotExportPartEntity
          val _tmpVid: Long
          _tmpVid = _stmt.getLong(_columnIndexOfVid)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpEpisodeNum: Int
          // toInt keeps the low 32 bits of the stored number, matching how Int fields are written
          // elsewhere.
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpPlayerName: String
          _tmpPlayerName = _stmt.getText(_columnIndexOfPlayerName)
          val _tmpEpisodeName: String
          _tmpEpisodeName = _stmt.getText(_columnIndexOfEpisodeName)
          _item =
              MediaSnapshotExportPartEntity(_tmpVid,_tmpPlayerCode,_tmpEpisodeNum,_tmpPlayerName,_tmpEpisodeName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the part with this id, or null while no such row exists. Invalidation works per table,
   * so a write to any row of video_part re-runs the query and may emit an equal value again.
   * inTransaction is false because only one statement runs.
   */
  public override fun observePart(id: Long): Flow<VideoPartEntity?> {
    val _sql: String = "SELECT * FROM video_part WHERE id = ?"
    return createFlow(__db, false, arrayOf("video_part")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVid: Int = getColumnIndexOrThrow(_stmt, "vid")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfProtocolType: Int = getColumnIndexOrThrow(_stmt, "protocolType")
        val _columnIndexOfMediaFileExt: Int = getColumnIndexOrThrow(_stmt, "mediaFileExt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfHlsSegmentIndex: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentIndex")
        val _columnIndexOfHlsSegmentCount: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentCount")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfHeadersJson: Int = getColumnIndexOrThrow(_stmt, "headersJson")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        val _columnIndexOfQualityLabel: Int = getColumnIndexOrThrow(_stmt, "qualityLabel")
        // Holds null when step finds no row, so the flow keeps emitting null until a part with
        // this id is inserted.
        val _result: VideoPartEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVid: Long
          _tmpVid = _stmt.getLong(_columnIndexOfVid)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpProtocolType: String?
          if (_stmt.isNull(_columnIndexOfProtocolType)) {
            _tmpProtocolType = null
          } else {
            _tmpProtocolType = _stmt.getText(_columnIndexOfProtocolType)
          }
          val _tmpMediaFileExt: String?
          if (_stmt.isNull(_columnIndexOfMediaFileExt)) {
            _tmpMediaFileExt = null
          } else {
            _tmpMediaFileExt = _stmt.getText(_columnIndexOfMediaFileExt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Float
          // progress comes back as Double and is narrowed to Float, undoing the widening done when
          // it was bound.
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpHlsSegmentIndex: Int
          _tmpHlsSegmentIndex = _stmt.getLong(_columnIndexOfHlsSegmentIndex).toInt()
          val _tmpHlsSegmentCount: Int
          _tmpHlsSegmentCount = _stmt.getLong(_columnIndexOfHlsSegmentCount).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpHeadersJson: String?
          if (_stmt.isNull(_columnIndexOfHeadersJson)) {
            _tmpHeadersJson = null
          } else {
            _tmpHeadersJson = _stmt.getText(_columnIndexOfHeadersJson)
          }
          val _tmpSourceFingerprint: String?
          if (_stmt.isNull(_columnIndexOfSourceFingerprint)) {
            _tmpSourceFingerprint = null
          } else {
            _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          }
          val _tmpQualityLabel: String?
          if (_stmt.isNull(_columnIndexOfQualityLabel)) {
            _tmpQualityLabel = null
          } else {
            _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel)
          }
          _result = VideoPartEntity(_tmpId,_tmpVid,_tmpPlayerCode,_tmpSourceUrl,_tmpLocalPath,_tmpProtocolType,_tmpMediaFileExt,_tmpStatus,_tmpProgress,_tmpDownloadedBytes,_tmpTotalBytes,_tmpHlsSegmentIndex,_tmpHlsSegmentCount,_tmpRetryCount,_tmpErrorMessage,_tmpUpdatedAt,_tmpQuality,_tmpEpisodeNum,_tmpHeadersJson,_tmpSourceFingerprint,_tmpQualityLabel)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of the same row observePart watches; returns null for an unknown id instead of
   * throwing.
   */
  public override suspend fun getPart(id: Long): VideoPartEntity? {
    val _sql: String = "SELECT * FROM video_part WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Each read method resolves its own column positions because each prepares its own
        // statement.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVid: Int = getColumnIndexOrThrow(_stmt, "vid")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfProtocolType: Int = getColumnIndexOrThrow(_stmt, "protocolType")
        val _columnIndexOfMediaFileExt: Int = getColumnIndexOrThrow(_stmt, "mediaFileExt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfHlsSegmentIndex: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentIndex")
        val _columnIndexOfHlsSegmentCount: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentCount")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfHeadersJson: Int = getColumnIndexOrThrow(_stmt, "headersJson")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        val _columnIndexOfQualityLabel: Int = getColumnIndexOrThrow(_stmt, "qualityLabel")
        val _result: VideoPartEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVid: Long
          _tmpVid = _stmt.getLong(_columnIndexOfVid)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpProtocolType: String?
          if (_stmt.isNull(_columnIndexOfProtocolType)) {
            _tmpProtocolType = null
          } else {
            _tmpProtocolType = _stmt.getText(_columnIndexOfProtocolType)
          }
          val _tmpMediaFileExt: String?
          if (_stmt.isNull(_columnIndexOfMediaFileExt)) {
            _tmpMediaFileExt = null
          } else {
            _tmpMediaFileExt = _stmt.getText(_columnIndexOfMediaFileExt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Float
          // The Double stored by the bind code narrows back to the Float the entity holds.
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpHlsSegmentIndex: Int
          _tmpHlsSegmentIndex = _stmt.getLong(_columnIndexOfHlsSegmentIndex).toInt()
          val _tmpHlsSegmentCount: Int
          _tmpHlsSegmentCount = _stmt.getLong(_columnIndexOfHlsSegmentCount).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpHeadersJson: String?
          if (_stmt.isNull(_columnIndexOfHeadersJson)) {
            _tmpHeadersJson = null
          } else {
            _tmpHeadersJson = _stmt.getText(_columnIndexOfHeadersJson)
          }
          val _tmpSourceFingerprint: String?
          if (_stmt.isNull(_columnIndexOfSourceFingerprint)) {
            _tmpSourceFingerprint = null
          } else {
            _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          }
          val _tmpQualityLabel: String?
          if (_stmt.isNull(_columnIndexOfQualityLabel)) {
            _tmpQualityLabel = null
          } else {
            _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel)
          }
          _result = VideoPartEntity(_tmpId,_tmpVid,_tmpPlayerCode,_tmpSourceUrl,_tmpLocalPath,_tmpProtocolType,_tmpMediaFileExt,_tmpStatus,_tmpProgress,_tmpDownloadedBytes,_tmpTotalBytes,_tmpHlsSegmentIndex,_tmpHlsSegmentCount,_tmpRetryCount,_tmpErrorMessage,_tmpUpdatedAt,_tmpQuality,_tmpEpisodeNum,_tmpHeadersJson,_tmpSourceFingerprint,_tmpQualityLabel)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds paused parts whose errorMessage matches a caller pattern with SQL LIKE, where % matches
   * any run of characters and _ matches exactly one. SQLite's LIKE ignores ASCII case by default,
   * so the pattern 'disk%' also matches 'Disk full'. Rows with a NULL message never match.
   */
  public override suspend fun getStorageFullPausedParts(errorMessagePattern: String): List<VideoPartEntity> {
    val _sql: String = "SELECT * FROM video_part WHERE status = 'PAUSED' AND errorMessage LIKE ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The pattern is bound as text, so its % and _ characters act as wildcards.
        _stmt.bindText(_argIndex, errorMessagePattern)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVid: Int = getColumnIndexOrThrow(_stmt, "vid")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfProtocolType: Int = getColumnIndexOrThrow(_stmt, "protocolType")
        val _columnIndexOfMediaFileExt: Int = getColumnIndexOrThrow(_stmt, "mediaFileExt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfHlsSegmentIndex: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentIndex")
        val _columnIndexOfHlsSegmentCount: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentCount")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfHeadersJson: Int = getColumnIndexOrThrow(_stmt, "headersJson")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        val _columnIndexOfQualityLabel: Int = getColumnIndexOrThrow(_stmt, "qualityLabel")
        // Stays empty when no paused part matches; the method never returns null.
        val _result: MutableList<VideoPartEntity> = mutableListOf<VideoPartEntity>()
        while (_stmt.step()) {
          val _item: VideoPartEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVid: Long
          _tmpVid = _stmt.getLong(_columnIndexOfVid)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpProtocolType: String?
          if (_stmt.isNull(_columnIndexOfProtocolType)) {
            _tmpProtocolType = null
          } else {
            _tmpProtocolType = _stmt.getText(_columnIndexOfProtocolType)
          }
          val _tmpMediaFileExt: String?
          if (_stmt.isNull(_columnIndexOfMediaFileExt)) {
            _tmpMediaFileExt = null
          } else {
            _tmpMediaFileExt = _stmt.getText(_columnIndexOfMediaFileExt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpHlsSegmentIndex: Int
          _tmpHlsSegmentIndex = _stmt.getLong(_columnIndexOfHlsSegmentIndex).toInt()
          val _tmpHlsSegmentCount: Int
          _tmpHlsSegmentCount = _stmt.getLong(_columnIndexOfHlsSegmentCount).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpHeadersJson: String?
          if (_stmt.isNull(_columnIndexOfHeadersJson)) {
            _tmpHeadersJson = null
          } else {
            _tmpHeadersJson = _stmt.getText(_columnIndexOfHeadersJson)
          }
          val _tmpSourceFingerprint: String?
          if (_stmt.isNull(_columnIndexOfSourceFingerprint)) {
            _tmpSourceFingerprint = null
          } else {
            _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          }
          val _tmpQualityLabel: String?
          if (_stmt.isNull(_columnIndexOfQualityLabel)) {
            _tmpQualityLabel = null
          } else {
            _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel)
          }
          _item = VideoPartEntity(_tmpId,_tmpVid,_tmpPlayerCode,_tmpSourceUrl,_tmpLocalPath,_tmpProtocolType,_tmpMediaFileExt,_tmpStatus,_tmpProgress,_tmpDownloadedBytes,_tmpTotalBytes,_tmpHlsSegmentIndex,_tmpHlsSegmentCount,_tmpRetryCount,_tmpErrorMessage,_tmpUpdatedAt,_tmpQuality,_tmpEpisodeNum,_tmpHeadersJson,_tmpSourceFingerprint,_tmpQualityLabel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All parts of one task, in no guaranteed order, since the SQL has no ORDER BY; an unknown vid
   * gives an empty list.
   */
  public override suspend fun getPartsForTask(vid: Long): List<VideoPartEntity> {
    val _sql: String = "SELECT * FROM video_part WHERE vid = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, vid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVid: Int = getColumnIndexOrThrow(_stmt, "vid")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfProtocolType: Int = getColumnIndexOrThrow(_stmt, "protocolType")
        val _columnIndexOfMediaFileExt: Int = getColumnIndexOrThrow(_stmt, "mediaFileExt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfHlsSegmentIndex: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentIndex")
        val _columnIndexOfHlsSegmentCount: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentCount")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfHeadersJson: Int = getColumnIndexOrThrow(_stmt, "headersJson")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        val _columnIndexOfQualityLabel: Int = getColumnIndexOrThrow(_stmt, "qualityLabel")
        val _result: MutableList<VideoPartEntity> = mutableListOf<VideoPartEntity>()
        // Each row becomes a fresh VideoPartEntity; with the tasks' parts this is the same mapping
        // observeAllTasks gets through fetchVideoPartsRelationship.
        while (_stmt.step()) {
          val _item: VideoPartEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVid: Long
          _tmpVid = _stmt.getLong(_columnIndexOfVid)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpProtocolType: String?
          if (_stmt.isNull(_columnIndexOfProtocolType)) {
            _tmpProtocolType = null
          } else {
            _tmpProtocolType = _stmt.getText(_columnIndexOfProtocolType)
          }
          val _tmpMediaFileExt: String?
          if (_stmt.isNull(_columnIndexOfMediaFileExt)) {
            _tmpMediaFileExt = null
          } else {
            _tmpMediaFileExt = _stmt.getText(_columnIndexOfMediaFileExt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpHlsSegmentIndex: Int
          _tmpHlsSegmentIndex = _stmt.getLong(_columnIndexOfHlsSegmentIndex).toInt()
          val _tmpHlsSegmentCount: Int
          _tmpHlsSegmentCount = _stmt.getLong(_columnIndexOfHlsSegmentCount).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpHeadersJson: String?
          if (_stmt.isNull(_columnIndexOfHeadersJson)) {
            _tmpHeadersJson = null
          } else {
            _tmpHeadersJson = _stmt.getText(_columnIndexOfHeadersJson)
          }
          val _tmpSourceFingerprint: String?
          if (_stmt.isNull(_columnIndexOfSourceFingerprint)) {
            _tmpSourceFingerprint = null
          } else {
            _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          }
          val _tmpQualityLabel: String?
          if (_stmt.isNull(_columnIndexOfQualityLabel)) {
            _tmpQualityLabel = null
          } else {
            _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel)
          }
          _item = VideoPartEntity(_tmpId,_tmpVid,_tmpPlayerCode,_tmpSourceUrl,_tmpLocalPath,_tmpProtocolType,_tmpMediaFileExt,_tmpStatus,_tmpProgress,_tmpDownloadedBytes,_tmpTotalBytes,_tmpHlsSegmentIndex,_tmpHlsSegmentCount,_tmpRetryCount,_tmpErrorMessage,_tmpUpdatedAt,_tmpQuality,_tmpEpisodeNum,_tmpHeadersJson,_tmpSourceFingerprint,_tmpQualityLabel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Covers five statuses, including 'PENDING' and 'WAITING_CREDENTIAL', which getUnfinishedParts
   * leaves out. A part in 'PAUSED', 'FAILED' or 'COMPLETED' shows up in neither list.
   */
  public override suspend fun getInFlightParts(): List<VideoPartEntity> {
    val _sql: String = "SELECT * FROM video_part WHERE status IN ('PENDING', 'QUEUED', 'PROBING', 'DOWNLOADING', 'WAITING_CREDENTIAL')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVid: Int = getColumnIndexOrThrow(_stmt, "vid")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfProtocolType: Int = getColumnIndexOrThrow(_stmt, "protocolType")
        val _columnIndexOfMediaFileExt: Int = getColumnIndexOrThrow(_stmt, "mediaFileExt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfHlsSegmentIndex: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentIndex")
        val _columnIndexOfHlsSegmentCount: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentCount")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfHeadersJson: Int = getColumnIndexOrThrow(_stmt, "headersJson")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        val _columnIndexOfQualityLabel: Int = getColumnIndexOrThrow(_stmt, "qualityLabel")
        val _result: MutableList<VideoPartEntity> = mutableListOf<VideoPartEntity>()
        // Rows come in whatever order SQLite returns them, since the IN filter adds no ordering.
        while (_stmt.step()) {
          val _item: VideoPartEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVid: Long
          _tmpVid = _stmt.getLong(_columnIndexOfVid)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpProtocolType: String?
          if (_stmt.isNull(_columnIndexOfProtocolType)) {
            _tmpProtocolType = null
          } else {
            _tmpProtocolType = _stmt.getText(_columnIndexOfProtocolType)
          }
          val _tmpMediaFileExt: String?
          if (_stmt.isNull(_columnIndexOfMediaFileExt)) {
            _tmpMediaFileExt = null
          } else {
            _tmpMediaFileExt = _stmt.getText(_columnIndexOfMediaFileExt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpHlsSegmentIndex: Int
          _tmpHlsSegmentIndex = _stmt.getLong(_columnIndexOfHlsSegmentIndex).toInt()
          val _tmpHlsSegmentCount: Int
          _tmpHlsSegmentCount = _stmt.getLong(_columnIndexOfHlsSegmentCount).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpHeadersJson: String?
          if (_stmt.isNull(_columnIndexOfHeadersJson)) {
            _tmpHeadersJson = null
          } else {
            _tmpHeadersJson = _stmt.getText(_columnIndexOfHeadersJson)
          }
          val _tmpSourceFingerprint: String?
          if (_stmt.isNull(_columnIndexOfSourceFingerprint)) {
            _tmpSourceFingerprint = null
          } else {
            _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          }
          val _tmpQualityLabel: String?
          if (_stmt.isNull(_columnIndexOfQualityLabel)) {
            _tmpQualityLabel = null
          } else {
            _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel)
          }
          _item = VideoPartEntity(_tmpId,_tmpVid,_tmpPlayerCode,_tmpSourceUrl,_tmpLocalPath,_tmpProtocolType,_tmpMediaFileExt,_tmpStatus,_tmpProgress,_tmpDownloadedBytes,_tmpTotalBytes,_tmpHlsSegmentIndex,_tmpHlsSegmentCount,_tmpRetryCount,_tmpErrorMessage,_tmpUpdatedAt,_tmpQuality,_tmpEpisodeNum,_tmpHeadersJson,_tmpSourceFingerprint,_tmpQualityLabel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Narrower than getInFlightParts: only 'QUEUED', 'DOWNLOADING' and 'PROBING' count, so parts
   * waiting for a credential or still 'PENDING' are excluded.
   */
  public override suspend fun getUnfinishedParts(): List<VideoPartEntity> {
    val _sql: String = "SELECT * FROM video_part WHERE status IN ('QUEUED', 'DOWNLOADING', 'PROBING')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVid: Int = getColumnIndexOrThrow(_stmt, "vid")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfProtocolType: Int = getColumnIndexOrThrow(_stmt, "protocolType")
        val _columnIndexOfMediaFileExt: Int = getColumnIndexOrThrow(_stmt, "mediaFileExt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfHlsSegmentIndex: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentIndex")
        val _columnIndexOfHlsSegmentCount: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentCount")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfHeadersJson: Int = getColumnIndexOrThrow(_stmt, "headersJson")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        val _columnIndexOfQualityLabel: Int = getColumnIndexOrThrow(_stmt, "qualityLabel")
        val _result: MutableList<VideoPartEntity> = mutableListOf<VideoPartEntity>()
        // An empty result means no part is in any of the three statuses.
        while (_stmt.step()) {
          val _item: VideoPartEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVid: Long
          _tmpVid = _stmt.getLong(_columnIndexOfVid)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpProtocolType: String?
          if (_stmt.isNull(_columnIndexOfProtocolType)) {
            _tmpProtocolType = null
          } else {
            _tmpProtocolType = _stmt.getText(_columnIndexOfProtocolType)
          }
          val _tmpMediaFileExt: String?
          if (_stmt.isNull(_columnIndexOfMediaFileExt)) {
            _tmpMediaFileExt = null
          } else {
            _tmpMediaFileExt = _stmt.getText(_columnIndexOfMediaFileExt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpHlsSegmentIndex: Int
          _tmpHlsSegmentIndex = _stmt.getLong(_columnIndexOfHlsSegmentIndex).toInt()
          val _tmpHlsSegmentCount: Int
          _tmpHlsSegmentCount = _stmt.getLong(_columnIndexOfHlsSegmentCount).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpHeadersJson: String?
          if (_stmt.isNull(_columnIndexOfHeadersJson)) {
            _tmpHeadersJson = null
          } else {
            _tmpHeadersJson = _stmt.getText(_columnIndexOfHeadersJson)
          }
          val _tmpSourceFingerprint: String?
          if (_stmt.isNull(_columnIndexOfSourceFingerprint)) {
            _tmpSourceFingerprint = null
          } else {
            _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          }
          val _tmpQualityLabel: String?
          if (_stmt.isNull(_columnIndexOfQualityLabel)) {
            _tmpQualityLabel = null
          } else {
            _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel)
          }
          _item = VideoPartEntity(_tmpId,_tmpVid,_tmpPlayerCode,_tmpSourceUrl,_tmpLocalPath,_tmpProtocolType,_tmpMediaFileExt,_tmpStatus,_tmpProgress,_tmpDownloadedBytes,_tmpTotalBytes,_tmpHlsSegmentIndex,_tmpHlsSegmentCount,_tmpRetryCount,_tmpErrorMessage,_tmpUpdatedAt,_tmpQuality,_tmpEpisodeNum,_tmpHeadersJson,_tmpSourceFingerprint,_tmpQualityLabel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists only parts whose status is exactly 'COMPLETED'; the comparison is case-sensitive, unlike
   * LIKE.
   */
  public override suspend fun listCompletedParts(): List<VideoPartEntity> {
    val _sql: String = "SELECT * FROM video_part WHERE status = 'COMPLETED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVid: Int = getColumnIndexOrThrow(_stmt, "vid")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfProtocolType: Int = getColumnIndexOrThrow(_stmt, "protocolType")
        val _columnIndexOfMediaFileExt: Int = getColumnIndexOrThrow(_stmt, "mediaFileExt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfHlsSegmentIndex: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentIndex")
        val _columnIndexOfHlsSegmentCount: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentCount")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfHeadersJson: Int = getColumnIndexOrThrow(_stmt, "headersJson")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        val _columnIndexOfQualityLabel: Int = getColumnIndexOrThrow(_stmt, "qualityLabel")
        val _result: MutableList<VideoPartEntity> = mutableListOf<VideoPartEntity>()
        // The full 21-column row is read, including source URL and headers, even though completed
        // parts may not need them.
        while (_stmt.step()) {
          val _item: VideoPartEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVid: Long
          _tmpVid = _stmt.getLong(_columnIndexOfVid)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpProtocolType: String?
          if (_stmt.isNull(_columnIndexOfProtocolType)) {
            _tmpProtocolType = null
          } else {
            _tmpProtocolType = _stmt.getText(_columnIndexOfProtocolType)
          }
          val _tmpMediaFileExt: String?
          if (_stmt.isNull(_columnIndexOfMediaFileExt)) {
            _tmpMediaFileExt = null
          } else {
            _tmpMediaFileExt = _stmt.getText(_columnIndexOfMediaFileExt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpHlsSegmentIndex: Int
          _tmpHlsSegmentIndex = _stmt.getLong(_columnIndexOfHlsSegmentIndex).toInt()
          val _tmpHlsSegmentCount: Int
          _tmpHlsSegmentCount = _stmt.getLong(_columnIndexOfHlsSegmentCount).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpHeadersJson: String?
          if (_stmt.isNull(_columnIndexOfHeadersJson)) {
            _tmpHeadersJson = null
          } else {
            _tmpHeadersJson = _stmt.getText(_columnIndexOfHeadersJson)
          }
          val _tmpSourceFingerprint: String?
          if (_stmt.isNull(_columnIndexOfSourceFingerprint)) {
            _tmpSourceFingerprint = null
          } else {
            _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          }
          val _tmpQualityLabel: String?
          if (_stmt.isNull(_columnIndexOfQualityLabel)) {
            _tmpQualityLabel = null
          } else {
            _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel)
          }
          _item = VideoPartEntity(_tmpId,_tmpVid,_tmpPlayerCode,_tmpSourceUrl,_tmpLocalPath,_tmpProtocolType,_tmpMediaFileExt,_tmpStatus,_tmpProgress,_tmpDownloadedBytes,_tmpTotalBytes,_tmpHlsSegmentIndex,_tmpHlsSegmentCount,_tmpRetryCount,_tmpErrorMessage,_tmpUpdatedAt,_tmpQuality,_tmpEpisodeNum,_tmpHeadersJson,_tmpSourceFingerprint,_tmpQualityLabel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the localPath of every part, one entry per row with duplicates kept, since there is no
   * DISTINCT. Index 0 is the only selected column, read as non-null text.
   */
  public override suspend fun listAllLocalPaths(): List<String> {
    val _sql: String = "SELECT localPath FROM video_part"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf<String>()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every task vid in SQLite's order; an empty table gives an empty list.
   */
  public override suspend fun listAllTaskVids(): List<Long> {
    val _sql: String = "SELECT vid FROM video_task"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf<Long>()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fills the lists already stored in _map with the parts whose vid is a key of the map. It
   * returns nothing; results land in the caller's own list objects, which is why observeAllTasks
   * can read them straight from the map afterwards.
   */
  private fun fetchVideoPartsRelationship(_connection: SQLiteConnection,
      _map: LongSparseArray<MutableList<VideoPartEntity>>) {
    // No keys would produce an empty IN () list, so the query is skipped and the lists stay as
    // they are.
    if (_map.isEmpty()) {
      return
    }
    // Large key sets are fetched in chunks to stay under SQLite's bound-variable limit.
    if (_map.size() > 999) {
      // Each chunk the helper produces comes back into this method and, being no larger than the
      // limit, takes the single-query path below.
      recursiveFetchLongSparseArray(_map, true) {
        fetchVideoPartsRelationship(_connection, it)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`vid`,`playerCode`,`sourceUrl`,`localPath`,`protocolType`,`mediaFileExt`,`status`,`progress`,`downloadedBytes`,`totalBytes`,`hlsSegmentIndex`,`hlsSegmentCount`,`retryCount`,`errorMessage`,`updatedAt`,`quality`,`episodeNum`,`headersJson`,`sourceFingerprint`,`qualityLabel` FROM `video_part` WHERE `vid` IN (")
    val _inputSize: Int = _map.size()
    // appendPlaceholders writes one '?' per key separated by commas, so three keys give IN (?,?,?)
    // and the bind loop must bind exactly that many values.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // keyAt walks the sparse array in its ascending key order; bind indexes start at 1, so key i
    // goes into slot i + 1.
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // The vid position is found by name to use as the grouping key; if it were missing, the
      // method returns and every list stays empty.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "vid")
      if (_itemKeyIndex == -1) {
        return
      }
      // Fixed positions hold because the SELECT names its 21 columns explicitly in this order;
      // reordering that list means renumbering these.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfVid: Int = 1
      val _columnIndexOfPlayerCode: Int = 2
      val _columnIndexOfSourceUrl: Int = 3
      val _columnIndexOfLocalPath: Int = 4
      val _columnIndexOfProtocolType: Int = 5
      val _columnIndexOfMediaFileExt: Int = 6
      val _columnIndexOfStatus: Int = 7
      val _columnIndexOfProgress: Int = 8
      val _columnIndexOfDownloadedBytes: Int = 9
      val _columnIndexOfTotalBytes: Int = 10
      val _columnIndexOfHlsSegmentIndex: Int = 11
      val _columnIndexOfHlsSegmentCount: Int = 12
      val _columnIndexOfRetryCount: Int = 13
      val _columnIndexOfErrorMessage: Int = 14
      val _columnIndexOfUpdatedAt: Int = 15
      val _columnIndexOfQuality: Int = 16
      val _columnIndexOfEpisodeNum: Int = 17
      val _columnIndexOfHeadersJson: Int = 18
      val _columnIndexOfSourceFingerprint: Int = 19
      val _columnIndexOfQualityLabel: Int = 20
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_itemKeyIndex)
        // The IN filter returns only rows whose vid is a key, so the lookup finds a list; a row
        // without one would be skipped.
        val _tmpRelation: MutableList<VideoPartEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: VideoPartEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVid: Long
          _tmpVid = _stmt.getLong(_columnIndexOfVid)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpProtocolType: String?
          if (_stmt.isNull(_columnIndexOfProtocolType)) {
            _tmpProtocolType = null
          } else {
            _tmpProtocolType = _stmt.getText(_columnIndexOfProtocolType)
          }
          val _tmpMediaFileExt: String?
          if (_stmt.isNull(_columnIndexOfMediaFileExt)) {
            _tmpMediaFileExt = null
          } else {
            _tmpMediaFileExt = _stmt.getText(_columnIndexOfMediaFileExt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpHlsSegmentIndex: Int
          _tmpHlsSegmentIndex = _stmt.getLong(_columnIndexOfHlsSegmentIndex).toInt()
          val _tmpHlsSegmentCount: Int
          _tmpHlsSegmentCount = _stmt.getLong(_columnIndexOfHlsSegmentCount).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpHeadersJson: String?
          if (_stmt.isNull(_columnIndexOfHeadersJson)) {
            _tmpHeadersJson = null
          } else {
            _tmpHeadersJson = _stmt.getText(_columnIndexOfHeadersJson)
          }
          val _tmpSourceFingerprint: String?
          if (_stmt.isNull(_columnIndexOfSourceFingerprint)) {
            _tmpSourceFingerprint = null
          } else {
            _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          }
          val _tmpQualityLabel: String?
          if (_stmt.isNull(_columnIndexOfQualityLabel)) {
            _tmpQualityLabel = null
          } else {
            _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel)
          }
          _item_1 = VideoPartEntity(_tmpId,_tmpVid,_tmpPlayerCode,_tmpSourceUrl,_tmpLocalPath,_tmpProtocolType,_tmpMediaFileExt,_tmpStatus,_tmpProgress,_tmpDownloadedBytes,_tmpTotalBytes,_tmpHlsSegmentIndex,_tmpHlsSegmentCount,_tmpRetryCount,_tmpErrorMessage,_tmpUpdatedAt,_tmpQuality,_tmpEpisodeNum,_tmpHeadersJson,_tmpSourceFingerprint,_tmpQualityLabel)
          // Parts are appended in the order SQLite returns them, and when the keys were split into
          // chunks each chunk adds to the same lists in the shared map.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps to a Long, Int, Float, Boolean or String
     * converted inline by the code above, so Room needs no type converter class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
