/*
 * Stores and reads video details, play sources and episodes in three Room tables (video_detail,
 * video_play_source and video_episode) through the MediaLibraryDao interface. Writes go through
 * insert adapters built once in init. The two child tables each get one adapter that replaces
 * conflicting rows and one that ignores them, and every write runs on a writable connection inside
 * a transaction. One-shot reads prepare a statement on a read-only connection, map each row column
 * by column into an entity, and close the statement in a finally block. Observe methods wrap the
 * same mapping in a Flow that Room re-runs when its named table changes, while three methods wrap
 * the interface's own default bodies in one transaction.
 */
package com.yy.myuko.shared.data.media.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import arrow.core.Either

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.media.model.EpisodeSnapshotEntity
import com.yy.myuko.shared.data.media.model.PlaySourceEntity
import com.yy.myuko.shared.data.media.model.VideoDetailEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Takes the RoomDatabase in its constructor. Every query, write and Flow below draws its
 * connection from it, and the adapters are created once, so each call reuses the same SQL text
 * instead of rebuilding it.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MediaLibraryDao_Impl(
  __db: RoomDatabase,
) : MediaLibraryDao {
  /**
   * Assigned from the constructor parameter of the same name in init. The property and the
   * parameter share the name, so init must use this.__db to reach the property.
   */
  private val __db: RoomDatabase

  /**
   * Writes a complete VideoDetailEntity with OR REPLACE. On a uniqueness conflict, SQLite deletes
   * the stored row and inserts the new one, so every column takes the new entity's value.
   */
  private val __insertAdapterOfVideoDetailEntity: EntityInsertAdapter<VideoDetailEntity>
  /**
   * This adapter and the _1 adapter on the next line bind the same six columns in the same order.
   * The only difference is the conflict clause: this one uses OR REPLACE, _1 uses OR IGNORE.
   */
  private val __insertAdapterOfPlaySourceEntity: EntityInsertAdapter<PlaySourceEntity>
  private val __insertAdapterOfPlaySourceEntity_1: EntityInsertAdapter<PlaySourceEntity>
  /**
   * Same split as the play-source pair above: the plain name replaces on conflict, the _1 name
   * skips the conflicting row.
   */
  private val __insertAdapterOfEpisodeSnapshotEntity: EntityInsertAdapter<EpisodeSnapshotEntity>
  private val __insertAdapterOfEpisodeSnapshotEntity_1: EntityInsertAdapter<EpisodeSnapshotEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfVideoDetailEntity = object : EntityInsertAdapter<VideoDetailEntity>() {
      // There are nineteen placeholders, and bind below fills them as 1 to 19 in exactly this
      // column order. Adding or moving a column means changing this list and every bind index
      // after that point, or values land in the wrong columns.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `video_detail` (`videoId`,`title`,`subTitle`,`coverUrl`,`coverLocalPath`,`description`,`score`,`totalEpisodes`,`currentEpisodes`,`isFinished`,`categoryName`,`year`,`updateSchedule`,`customText`,`defaultAspectRatio`,`videoStatus`,`sourceRank`,`fetchedAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // SQLite parameter indexes start at 1. Non-null properties are bound directly. Each nullable
      // property is copied to a local, tested, and bound with bindNull when absent, because
      // bindText, bindLong and bindDouble accept only non-null values.
      protected override fun bind(statement: SQLiteStatement, entity: VideoDetailEntity) {
        statement.bindLong(1, entity.videoId)
        statement.bindText(2, entity.title)
        val _tmpSubTitle: String? = entity.subTitle
        if (_tmpSubTitle == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpSubTitle)
        }
        val _tmpCoverUrl: String? = entity.coverUrl
        if (_tmpCoverUrl == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpCoverUrl)
        }
        val _tmpCoverLocalPath: String? = entity.coverLocalPath
        if (_tmpCoverLocalPath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCoverLocalPath)
        }
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDescription)
        }
        // A nullable Double goes to bindDouble. getVideoDetail reads it back with getDouble only
        // after an isNull check, so a stored NULL returns as null, not 0.0.
        val _tmpScore: Double? = entity.score
        if (_tmpScore == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpScore)
        }
        val _tmpTotalEpisodes: Int? = entity.totalEpisodes
        if (_tmpTotalEpisodes == null) {
          statement.bindNull(8)
        } else {
          // Int values are widened with toLong() because SQLiteStatement binds integers only as
          // 64-bit values. Example: 12 episodes binds as 12L.
          statement.bindLong(8, _tmpTotalEpisodes.toLong())
        }
        val _tmpCurrentEpisodes: Int? = entity.currentEpisodes
        if (_tmpCurrentEpisodes == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpCurrentEpisodes.toLong())
        }
        val _tmpIsFinished: Boolean? = entity.isFinished
        // SQLite has no boolean storage type, so true is written as 1, false as 0, and null stays
        // NULL. The read paths turn any non-zero integer back into true.
        val _tmp: Int? = _tmpIsFinished?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmp.toLong())
        }
        val _tmpCategoryName: String? = entity.categoryName
        if (_tmpCategoryName == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpCategoryName)
        }
        val _tmpYear: Int? = entity.year
        if (_tmpYear == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpYear.toLong())
        }
        val _tmpUpdateSchedule: String? = entity.updateSchedule
        if (_tmpUpdateSchedule == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpUpdateSchedule)
        }
        val _tmpCustomText: String? = entity.customText
        if (_tmpCustomText == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpCustomText)
        }
        val _tmpDefaultAspectRatio: String? = entity.defaultAspectRatio
        if (_tmpDefaultAspectRatio == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpDefaultAspectRatio)
        }
        val _tmpVideoStatus: Int? = entity.videoStatus
        if (_tmpVideoStatus == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpVideoStatus.toLong())
        }
        // sourceRank, fetchedAt and updatedAt are non-null in the entity, so they are bound
        // without a null check. Only sourceRank needs widening, because the other two are already
        // Long.
        statement.bindLong(17, entity.sourceRank.toLong())
        statement.bindLong(18, entity.fetchedAt)
        statement.bindLong(19, entity.updatedAt)
      }
    }
    // Replacing adapter for play sources. A conflicting row is deleted and reinserted, so
    // sortOrder, lastSeenRemoteAt and updatedAt all take the incoming values.
    this.__insertAdapterOfPlaySourceEntity = object : EntityInsertAdapter<PlaySourceEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `video_play_source` (`videoId`,`playerCode`,`playerName`,`sortOrder`,`lastSeenRemoteAt`,`updatedAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlaySourceEntity) {
        statement.bindLong(1, entity.videoId)
        statement.bindText(2, entity.playerCode)
        statement.bindText(3, entity.playerName)
        statement.bindLong(4, entity.sortOrder.toLong())
        // lastSeenRemoteAt is the only nullable play-source column, so it is the only one with a
        // bindNull branch.
        val _tmpLastSeenRemoteAt: Long? = entity.lastSeenRemoteAt
        if (_tmpLastSeenRemoteAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpLastSeenRemoteAt)
        }
        statement.bindLong(6, entity.updatedAt)
      }
    }
    // Same binding as the adapter above, but with OR IGNORE. A row that conflicts with a stored
    // one is skipped without an error, and the stored row keeps its name, sortOrder,
    // lastSeenRemoteAt and updatedAt.
    this.__insertAdapterOfPlaySourceEntity_1 = object : EntityInsertAdapter<PlaySourceEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `video_play_source` (`videoId`,`playerCode`,`playerName`,`sortOrder`,`lastSeenRemoteAt`,`updatedAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlaySourceEntity) {
        statement.bindLong(1, entity.videoId)
        statement.bindText(2, entity.playerCode)
        statement.bindText(3, entity.playerName)
        statement.bindLong(4, entity.sortOrder.toLong())
        val _tmpLastSeenRemoteAt: Long? = entity.lastSeenRemoteAt
        if (_tmpLastSeenRemoteAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpLastSeenRemoteAt)
        }
        statement.bindLong(6, entity.updatedAt)
      }
    }
    // Replacing adapter for episodes. All five columns are non-null, so bind has no null branches.
    this.__insertAdapterOfEpisodeSnapshotEntity = object : EntityInsertAdapter<EpisodeSnapshotEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `video_episode` (`videoId`,`playerCode`,`episodeNum`,`episodeName`,`updatedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EpisodeSnapshotEntity) {
        statement.bindLong(1, entity.videoId)
        statement.bindText(2, entity.playerCode)
        statement.bindLong(3, entity.episodeNum.toLong())
        statement.bindText(4, entity.episodeName)
        statement.bindLong(5, entity.updatedAt)
      }
    }
    // Ignoring adapter for episodes. An episode that conflicts with a stored row leaves the stored
    // episodeName and updatedAt unchanged; new ones are inserted.
    this.__insertAdapterOfEpisodeSnapshotEntity_1 = object : EntityInsertAdapter<EpisodeSnapshotEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `video_episode` (`videoId`,`playerCode`,`episodeNum`,`episodeName`,`updatedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EpisodeSnapshotEntity) {
        statement.bindLong(1, entity.videoId)
        statement.bindText(2, entity.playerCode)
        statement.bindLong(3, entity.episodeNum.toLong())
        statement.bindText(4, entity.episodeName)
        statement.bindLong(5, entity.updatedAt)
      }
    }
  }

  /**
   * The arguments false and true ask Room for a writable connection and a surrounding transaction.
   * The single replace either commits or, if it throws, leaves the table unchanged.
   */
  public override suspend fun replaceVideoDetail(entity: VideoDetailEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVideoDetailEntity.insert(_connection, entity)
  }

  /**
   * Looks up one row by videoId on a read-only connection without a transaction. Returns null when
   * nothing matches. Only the first result row is read, because step() is called once.
   */
  public override suspend fun getVideoDetail(videoId: Long): VideoDetailEntity? {
    val _sql: String = "SELECT * FROM video_detail WHERE videoId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, videoId)
        // SELECT * gives no fixed column positions, so each index is resolved by name. A column
        // absent from the result throws here, before any row is read.
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubTitle: Int = getColumnIndexOrThrow(_stmt, "subTitle")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfCoverLocalPath: Int = getColumnIndexOrThrow(_stmt, "coverLocalPath")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfCurrentEpisodes: Int = getColumnIndexOrThrow(_stmt, "currentEpisodes")
        val _columnIndexOfIsFinished: Int = getColumnIndexOrThrow(_stmt, "isFinished")
        val _columnIndexOfCategoryName: Int = getColumnIndexOrThrow(_stmt, "categoryName")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfUpdateSchedule: Int = getColumnIndexOrThrow(_stmt, "updateSchedule")
        val _columnIndexOfCustomText: Int = getColumnIndexOrThrow(_stmt, "customText")
        val _columnIndexOfDefaultAspectRatio: Int = getColumnIndexOrThrow(_stmt, "defaultAspectRatio")
        val _columnIndexOfVideoStatus: Int = getColumnIndexOrThrow(_stmt, "videoStatus")
        val _columnIndexOfSourceRank: Int = getColumnIndexOrThrow(_stmt, "sourceRank")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: VideoDetailEntity?
        if (_stmt.step()) {
          val _tmpVideoId: Long
          _tmpVideoId = _stmt.getLong(_columnIndexOfVideoId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubTitle: String?
          if (_stmt.isNull(_columnIndexOfSubTitle)) {
            _tmpSubTitle = null
          } else {
            _tmpSubTitle = _stmt.getText(_columnIndexOfSubTitle)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpCoverLocalPath: String?
          if (_stmt.isNull(_columnIndexOfCoverLocalPath)) {
            _tmpCoverLocalPath = null
          } else {
            _tmpCoverLocalPath = _stmt.getText(_columnIndexOfCoverLocalPath)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpScore: Double?
          if (_stmt.isNull(_columnIndexOfScore)) {
            _tmpScore = null
          } else {
            _tmpScore = _stmt.getDouble(_columnIndexOfScore)
          }
          val _tmpTotalEpisodes: Int?
          if (_stmt.isNull(_columnIndexOfTotalEpisodes)) {
            _tmpTotalEpisodes = null
          } else {
            // Integer columns come back as Long, and toInt() keeps the low 32 bits, which matches
            // an Int value that was widened on write.
            _tmpTotalEpisodes = _stmt.getLong(_columnIndexOfTotalEpisodes).toInt()
          }
          val _tmpCurrentEpisodes: Int?
          if (_stmt.isNull(_columnIndexOfCurrentEpisodes)) {
            _tmpCurrentEpisodes = null
          } else {
            _tmpCurrentEpisodes = _stmt.getLong(_columnIndexOfCurrentEpisodes).toInt()
          }
          val _tmpIsFinished: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsFinished)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsFinished).toInt()
          }
          // Reverses the write-side mapping. A stored 1 gives true, 0 gives false, NULL gives
          // null, and any other non-zero value, such as 2, also gives true.
          _tmpIsFinished = _tmp?.let { it != 0 }
          val _tmpCategoryName: String?
          if (_stmt.isNull(_columnIndexOfCategoryName)) {
            _tmpCategoryName = null
          } else {
            _tmpCategoryName = _stmt.getText(_columnIndexOfCategoryName)
          }
          val _tmpYear: Int?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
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
          val _tmpDefaultAspectRatio: String?
          if (_stmt.isNull(_columnIndexOfDefaultAspectRatio)) {
            _tmpDefaultAspectRatio = null
          } else {
            _tmpDefaultAspectRatio = _stmt.getText(_columnIndexOfDefaultAspectRatio)
          }
          val _tmpVideoStatus: Int?
          if (_stmt.isNull(_columnIndexOfVideoStatus)) {
            _tmpVideoStatus = null
          } else {
            _tmpVideoStatus = _stmt.getLong(_columnIndexOfVideoStatus).toInt()
          }
          val _tmpSourceRank: Int
          _tmpSourceRank = _stmt.getLong(_columnIndexOfSourceRank).toInt()
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are positional, so their order must follow VideoDetailEntity's constructor
          // parameters. Swapping two same-typed values here, such as the two episode counts, would
          // compile but store them in the wrong properties.
          _result = VideoDetailEntity(_tmpVideoId,_tmpTitle,_tmpSubTitle,_tmpCoverUrl,_tmpCoverLocalPath,_tmpDescription,_tmpScore,_tmpTotalEpisodes,_tmpCurrentEpisodes,_tmpIsFinished,_tmpCategoryName,_tmpYear,_tmpUpdateSchedule,_tmpCustomText,_tmpDefaultAspectRatio,_tmpVideoStatus,_tmpSourceRank,_tmpFetchedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup throws or
        // the row mapping fails.
        _stmt.close()
      }
    }
  }

  /**
   * Builds the SQL text once, when the Flow is created, with one placeholder per id. For ids [7,
   * 9] the query ends in IN (?,?). An empty list yields IN () with nothing bound.
   */
  public override fun observeVideoDetails(videoIds: List<Long>): Flow<List<VideoDetailEntity>> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM video_detail WHERE videoId IN (")
    val _inputSize: Int = videoIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The false argument means no transaction. The block runs when the Flow is collected and again
    // whenever Room reports a write to video_detail; writes to the other two tables do not re-run
    // it.
    return createFlow(__db, false, arrayOf("video_detail")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Values bind at indexes 1 to n in list order, matching the n placeholders. A duplicate id
        // binds twice but still matches its row only once, because IN tests membership.
        for (_item: Long in videoIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubTitle: Int = getColumnIndexOrThrow(_stmt, "subTitle")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfCoverLocalPath: Int = getColumnIndexOrThrow(_stmt, "coverLocalPath")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfTotalEpisodes: Int = getColumnIndexOrThrow(_stmt, "totalEpisodes")
        val _columnIndexOfCurrentEpisodes: Int = getColumnIndexOrThrow(_stmt, "currentEpisodes")
        val _columnIndexOfIsFinished: Int = getColumnIndexOrThrow(_stmt, "isFinished")
        val _columnIndexOfCategoryName: Int = getColumnIndexOrThrow(_stmt, "categoryName")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfUpdateSchedule: Int = getColumnIndexOrThrow(_stmt, "updateSchedule")
        val _columnIndexOfCustomText: Int = getColumnIndexOrThrow(_stmt, "customText")
        val _columnIndexOfDefaultAspectRatio: Int = getColumnIndexOrThrow(_stmt, "defaultAspectRatio")
        val _columnIndexOfVideoStatus: Int = getColumnIndexOrThrow(_stmt, "videoStatus")
        val _columnIndexOfSourceRank: Int = getColumnIndexOrThrow(_stmt, "sourceRank")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Rows arrive in the order SQLite yields them, not the order of videoIds. Ids with no
        // stored row are simply missing from the list.
        val _result: MutableList<VideoDetailEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: VideoDetailEntity
          val _tmpVideoId: Long
          _tmpVideoId = _stmt.getLong(_columnIndexOfVideoId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubTitle: String?
          if (_stmt.isNull(_columnIndexOfSubTitle)) {
            _tmpSubTitle = null
          } else {
            _tmpSubTitle = _stmt.getText(_columnIndexOfSubTitle)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpCoverLocalPath: String?
          if (_stmt.isNull(_columnIndexOfCoverLocalPath)) {
            _tmpCoverLocalPath = null
          } else {
            _tmpCoverLocalPath = _stmt.getText(_columnIndexOfCoverLocalPath)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpScore: Double?
          if (_stmt.isNull(_columnIndexOfScore)) {
            _tmpScore = null
          } else {
            _tmpScore = _stmt.getDouble(_columnIndexOfScore)
          }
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
          val _tmpIsFinished: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsFinished)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsFinished).toInt()
          }
          _tmpIsFinished = _tmp?.let { it != 0 }
          val _tmpCategoryName: String?
          if (_stmt.isNull(_columnIndexOfCategoryName)) {
            _tmpCategoryName = null
          } else {
            _tmpCategoryName = _stmt.getText(_columnIndexOfCategoryName)
          }
          val _tmpYear: Int?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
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
          val _tmpDefaultAspectRatio: String?
          if (_stmt.isNull(_columnIndexOfDefaultAspectRatio)) {
            _tmpDefaultAspectRatio = null
          } else {
            _tmpDefaultAspectRatio = _stmt.getText(_columnIndexOfDefaultAspectRatio)
          }
          val _tmpVideoStatus: Int?
          if (_stmt.isNull(_columnIndexOfVideoStatus)) {
            _tmpVideoStatus = null
          } else {
            _tmpVideoStatus = _stmt.getLong(_columnIndexOfVideoStatus).toInt()
          }
          val _tmpSourceRank: Int
          _tmpSourceRank = _stmt.getLong(_columnIndexOfSourceRank).toInt()
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 = VideoDetailEntity(_tmpVideoId,_tmpTitle,_tmpSubTitle,_tmpCoverUrl,_tmpCoverLocalPath,_tmpDescription,_tmpScore,_tmpTotalEpisodes,_tmpCurrentEpisodes,_tmpIsFinished,_tmpCategoryName,_tmpYear,_tmpUpdateSchedule,_tmpCustomText,_tmpDefaultAspectRatio,_tmpVideoStatus,_tmpSourceRank,_tmpFetchedAt,_tmpUpdatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Transactional methods run the interface's default implementation inside a transaction.
  public override suspend fun upsertVideoDetail(entity: VideoDetailEntity): Unit = performInTransactionSuspending(__db) {
    // If the default body throws, the transaction rolls back, so none of the writes it made
    // through this database remain.
    super@MediaLibraryDao_Impl.upsertVideoDetail(entity)
  }

  /**
   * The whole list goes through the default body inside one transaction. It commits once at the
   * end, or rolls back entirely if any element's processing throws.
   */
  public override suspend fun upsertVideoDetails(details: List<VideoDetailEntity>): Unit = performInTransactionSuspending(__db) {
    super@MediaLibraryDao_Impl.upsertVideoDetails(details)
  }

  /**
   * Whatever steps the default body performs for videoId commit together or not at all. This keeps
   * an observer from seeing the tables in a half-deleted state after a failure.
   */
  public override suspend fun deleteMediaForVideo(videoId: Long): Unit = performInTransactionSuspending(__db) {
    super@MediaLibraryDao_Impl.deleteMediaForVideo(videoId)
  }

  /**
   * Writable connection inside a transaction. A videoId with no matching row deletes nothing and
   * raises no error.
   */
  public override suspend fun deleteVideoDetail(videoId: Long) {
    val _sql: String = "DELETE FROM video_detail WHERE videoId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, videoId)
        // A single step() executes the DELETE. The number of changed rows is not read or returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * With a list, the adapter prepares its statement once, then binds and steps it once per
   * element. All of this happens in one transaction, so an exception on a later element also
   * undoes the earlier ones. An empty list writes nothing.
   */
  public override suspend fun replacePlaySources(playSources: List<PlaySourceEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlaySourceEntity.insert(_connection, playSources)
  }

  /**
   * Rows whose key already exists are skipped silently, so this adds only new sources and never
   * alters stored ones. Use replacePlaySources when stored values must be overwritten.
   */
  public override suspend fun insertPlaySourcesIgnore(playSources: List<PlaySourceEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlaySourceEntity_1.insert(_connection, playSources)
  }

  /**
   * Removes every play source of videoId in one statement. Rows in video_detail and video_episode
   * are not touched by this SQL.
   */
  public override suspend fun deletePlaySources(videoId: Long) {
    val _sql: String = "DELETE FROM video_play_source WHERE videoId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, videoId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * ORDER BY sortOrder ASC fixes the order of the returned list. Rows that share a sortOrder value
   * come back in no defined order among themselves.
   */
  public override suspend fun listPlaySources(videoId: Long): List<PlaySourceEntity> {
    val _sql: String = "SELECT * FROM video_play_source WHERE videoId = ? ORDER BY sortOrder ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, videoId)
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfPlayerName: Int = getColumnIndexOrThrow(_stmt, "playerName")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfLastSeenRemoteAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenRemoteAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<PlaySourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaySourceEntity
          val _tmpVideoId: Long
          _tmpVideoId = _stmt.getLong(_columnIndexOfVideoId)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpPlayerName: String
          _tmpPlayerName = _stmt.getText(_columnIndexOfPlayerName)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpLastSeenRemoteAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSeenRemoteAt)) {
            _tmpLastSeenRemoteAt = null
          } else {
            _tmpLastSeenRemoteAt = _stmt.getLong(_columnIndexOfLastSeenRemoteAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = PlaySourceEntity(_tmpVideoId,_tmpPlayerCode,_tmpPlayerName,_tmpSortOrder,_tmpLastSeenRemoteAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as listPlaySources, re-run whenever video_play_source is written. Any
   * write to that table re-runs it, including writes for other videoIds.
   */
  public override fun observePlaySources(videoId: Long): Flow<List<PlaySourceEntity>> {
    val _sql: String = "SELECT * FROM video_play_source WHERE videoId = ? ORDER BY sortOrder ASC"
    return createFlow(__db, false, arrayOf("video_play_source")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, videoId)
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfPlayerName: Int = getColumnIndexOrThrow(_stmt, "playerName")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfLastSeenRemoteAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenRemoteAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<PlaySourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaySourceEntity
          val _tmpVideoId: Long
          _tmpVideoId = _stmt.getLong(_columnIndexOfVideoId)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpPlayerName: String
          _tmpPlayerName = _stmt.getText(_columnIndexOfPlayerName)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpLastSeenRemoteAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSeenRemoteAt)) {
            _tmpLastSeenRemoteAt = null
          } else {
            _tmpLastSeenRemoteAt = _stmt.getLong(_columnIndexOfLastSeenRemoteAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = PlaySourceEntity(_tmpVideoId,_tmpPlayerCode,_tmpPlayerName,_tmpSortOrder,_tmpLastSeenRemoteAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes all episodes of videoId across every playerCode in one DELETE, inside a transaction on
   * a writable connection.
   */
  public override suspend fun deleteEpisodes(videoId: Long) {
    val _sql: String = "DELETE FROM video_episode WHERE videoId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, videoId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Episodes that conflict with stored rows are skipped and keep their stored name and updatedAt.
   * The whole list runs in one transaction.
   */
  public override suspend fun insertEpisodesIgnore(episodes: List<EpisodeSnapshotEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEpisodeSnapshotEntity_1.insert(_connection, episodes)
  }

  /**
   * Each conflicting episode row is replaced with the incoming values, using one prepared
   * statement for the whole list inside one transaction.
   */
  public override suspend fun replaceEpisodes(episodes: List<EpisodeSnapshotEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEpisodeSnapshotEntity.insert(_connection, episodes)
  }

  /**
   * The query has no ORDER BY, so the result is not ordered by episodeNum or playerCode. Callers
   * that show episodes in sequence must sort the list themselves.
   */
  public override suspend fun listEpisodesByVideo(videoId: Long): List<EpisodeSnapshotEntity> {
    val _sql: String = "SELECT * FROM video_episode WHERE videoId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, videoId)
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfEpisodeName: Int = getColumnIndexOrThrow(_stmt, "episodeName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<EpisodeSnapshotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EpisodeSnapshotEntity
          val _tmpVideoId: Long
          _tmpVideoId = _stmt.getLong(_columnIndexOfVideoId)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpEpisodeName: String
          _tmpEpisodeName = _stmt.getText(_columnIndexOfEpisodeName)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = EpisodeSnapshotEntity(_tmpVideoId,_tmpPlayerCode,_tmpEpisodeNum,_tmpEpisodeName,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as listEpisodesByVideo, re-emitted after any write to video_episode.
   * The emitted list has no defined order.
   */
  public override fun observeEpisodesByVideo(videoId: Long): Flow<List<EpisodeSnapshotEntity>> {
    val _sql: String = "SELECT * FROM video_episode WHERE videoId = ?"
    return createFlow(__db, false, arrayOf("video_episode")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, videoId)
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfEpisodeName: Int = getColumnIndexOrThrow(_stmt, "episodeName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<EpisodeSnapshotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EpisodeSnapshotEntity
          val _tmpVideoId: Long
          _tmpVideoId = _stmt.getLong(_columnIndexOfVideoId)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpEpisodeName: String
          _tmpEpisodeName = _stmt.getText(_columnIndexOfEpisodeName)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = EpisodeSnapshotEntity(_tmpVideoId,_tmpPlayerCode,_tmpEpisodeNum,_tmpEpisodeName,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeEpisodesByVideos. It builds one placeholder per id and returns the
   * episodes of all listed videos mixed together, in no defined order.
   */
  public override suspend fun listEpisodesByVideos(videoIds: List<Long>): List<EpisodeSnapshotEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM video_episode WHERE videoId IN (")
    val _inputSize: Int = videoIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in videoIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfEpisodeName: Int = getColumnIndexOrThrow(_stmt, "episodeName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<EpisodeSnapshotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: EpisodeSnapshotEntity
          val _tmpVideoId: Long
          _tmpVideoId = _stmt.getLong(_columnIndexOfVideoId)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpEpisodeName: String
          _tmpEpisodeName = _stmt.getText(_columnIndexOfEpisodeName)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 = EpisodeSnapshotEntity(_tmpVideoId,_tmpPlayerCode,_tmpEpisodeNum,_tmpEpisodeName,_tmpUpdatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The placeholder count is fixed when the Flow is built. Each re-run after a video_episode write
   * binds the same captured list into the same SQL.
   */
  public override fun observeEpisodesByVideos(videoIds: List<Long>): Flow<List<EpisodeSnapshotEntity>> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM video_episode WHERE videoId IN (")
    val _inputSize: Int = videoIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return createFlow(__db, false, arrayOf("video_episode")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in videoIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfEpisodeName: Int = getColumnIndexOrThrow(_stmt, "episodeName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<EpisodeSnapshotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: EpisodeSnapshotEntity
          val _tmpVideoId: Long
          _tmpVideoId = _stmt.getLong(_columnIndexOfVideoId)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpEpisodeName: String
          _tmpEpisodeName = _stmt.getText(_columnIndexOfEpisodeName)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 = EpisodeSnapshotEntity(_tmpVideoId,_tmpPlayerCode,_tmpEpisodeNum,_tmpEpisodeName,_tmpUpdatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads only videoId and fetchedAt for every row in video_detail, skipping the full entity
   * mapping. An empty table gives an empty list.
   */
  public override suspend fun listDetailGcMeta(): List<DetailGcMeta> {
    val _sql: String = "SELECT videoId, fetchedAt FROM video_detail"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<DetailGcMeta> = mutableListOf()
        while (_stmt.step()) {
          val _item: DetailGcMeta
          val _tmpVideoId: Long
          // The SELECT lists its columns explicitly, so fixed positions are used instead of name
          // lookups: 0 is videoId and 1 is fetchedAt. Reordering the SELECT requires swapping
          // these indexes.
          _tmpVideoId = _stmt.getLong(0)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(1)
          _item = DetailGcMeta(_tmpVideoId,_tmpFetchedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Forwards to the interface's default and returns its Either unchanged. No connection or
   * transaction is opened here around block.
   */
  public override suspend fun <T> safeDbCall(block: suspend () -> T): Either<DomainError, T> = super.safeDbCall(block)

  /**
   * Room reads this list when it builds the database. It is empty because every mapped property is
   * stored directly as integer, real or text, so no type converter is needed.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
