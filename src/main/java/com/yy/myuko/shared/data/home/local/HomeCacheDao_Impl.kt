/*
 * Stores and reads a cache of home modules and feeds in SQLite through Room, using five tables: a
 * per-category modules snapshot, the modules, the videos linked to each module, the per-category
 * feed headers and the videos linked to each feed. Writes go either through insert adapters built
 * once in the constructor, which bind entity fields to INSERT OR REPLACE statements, or through
 * DELETE statements prepared on the spot. Reads prepare a SELECT and map each row back to an
 * entity or to a HomeCachedVideoRow. Video rows are joined with video_detail by videoId, so a
 * linked video appears only when its detail row exists. Multi-step operations run the interface's
 * default bodies inside one transaction.
 */
package com.yy.myuko.shared.data.home.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.home.model.HomeFeedEntity
import com.yy.myuko.shared.data.home.model.HomeFeedVideoEntity
import com.yy.myuko.shared.data.home.model.HomeVideoModuleEntity
import com.yy.myuko.shared.data.home.model.HomeVideoModuleVideoEntity
import com.yy.myuko.shared.data.home.model.HomeVideoModulesSnapshotEntity
import kotlin.reflect.KClass

/**
 * Implements HomeCacheDao over the RoomDatabase it is given. All state is fixed at construction:
 * the database handle and one insert adapter per written entity type. Nothing here caches query
 * results between calls.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class HomeCacheDao_Impl(
  __db: RoomDatabase,
) : HomeCacheDao {
  /**
   * Every method reaches SQLite only through this database, by passing it to performSuspending or
   * performInTransactionSuspending. Those calls supply the connection that statements are prepared
   * on.
   */
  private val __db: RoomDatabase

  /**
   * Writes snapshot rows keyed by category; it is built once in init and reused for every
   * upsertVideoModulesSnapshot call.
   */
  private val __insertAdapterOfHomeVideoModulesSnapshotEntity:
      EntityInsertAdapter<HomeVideoModulesSnapshotEntity>

  /**
   * Writes module rows for both single and batch inserts; its column list fixes the bind positions
   * 1 to 17 used below.
   */
  private val __insertAdapterOfHomeVideoModuleEntity: EntityInsertAdapter<HomeVideoModuleEntity>

  /**
   * Writes module-to-video link rows; the three badge columns may be bound as NULL.
   */
  private val __insertAdapterOfHomeVideoModuleVideoEntity:
      EntityInsertAdapter<HomeVideoModuleVideoEntity>

  /**
   * Writes feed header rows used by upsertFeed.
   */
  private val __insertAdapterOfHomeFeedEntity: EntityInsertAdapter<HomeFeedEntity>

  /**
   * Writes feed-to-video link rows, with the same column layout as the module link adapter except
   * that feedType replaces moduleId.
   */
  private val __insertAdapterOfHomeFeedVideoEntity: EntityInsertAdapter<HomeFeedVideoEntity>
  /**
   * Assigns the database first, then builds each adapter; all fields are set here because they are
   * declared without initialisers.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfHomeVideoModulesSnapshotEntity =
        object : EntityInsertAdapter<HomeVideoModulesSnapshotEntity>() {
      // OR REPLACE means a row that clashes with an existing key or unique constraint is removed
      // and this one inserted in its place, so repeated writes for the same category update it
      // rather than fail.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `home_video_modules_snapshot` (`categoryId`,`moduleCount`,`updatedAt`) VALUES (?,?,?)"

      // Bind positions are 1-based and must follow the column order of the INSERT above;
      // moduleCount is widened from Int to Long because SQLite stores integers as 64-bit.
      protected override fun bind(statement: SQLiteStatement, entity: HomeVideoModulesSnapshotEntity) {
        statement.bindText(1, entity.categoryId)
        statement.bindLong(2, entity.moduleCount.toLong())
        statement.bindLong(3, entity.updatedAt)
      }
    }
    this.__insertAdapterOfHomeVideoModuleEntity = object : EntityInsertAdapter<HomeVideoModuleEntity>() {
      // Seventeen columns and seventeen placeholders; adding a column means adding it here, in
      // bind, and in the column lookups of getVideoModules.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `home_video_module` (`categoryId`,`moduleId`,`position`,`name`,`source`,`cover`,`layout`,`displayCount`,`displayRows`,`returnLimit`,`builtin`,`displayTitle`,`displayEpisode`,`displayBadge`,`displayRank`,`boardTabsJson`,`videoCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Each positional bind must match the column named at the same place in the INSERT; a shift
      // by one would store values under the wrong column without any error.
      protected override fun bind(statement: SQLiteStatement, entity: HomeVideoModuleEntity) {
        statement.bindText(1, entity.categoryId)
        statement.bindText(2, entity.moduleId)
        statement.bindLong(3, entity.position.toLong())
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.source)
        statement.bindText(6, entity.cover)
        statement.bindText(7, entity.layout)
        statement.bindLong(8, entity.displayCount.toLong())
        statement.bindLong(9, entity.displayRows.toLong())
        statement.bindLong(10, entity.returnLimit.toLong())
        // Booleans have no SQLite type, so each flag is stored as 1 for true and 0 for false;
        // getVideoModules reverses this with a non-zero test.
        val _tmp: Int = if (entity.builtin) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmp_1: Int = if (entity.displayTitle) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.displayEpisode) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.displayBadge) 1 else 0
        statement.bindLong(14, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.displayRank) 1 else 0
        statement.bindLong(15, _tmp_4.toLong())
        // The board tabs are stored as the entity's JSON text exactly as given; nothing here
        // parses or checks it.
        statement.bindText(16, entity.boardTabsJson)
        statement.bindLong(17, entity.videoCount.toLong())
      }
    }
    this.__insertAdapterOfHomeVideoModuleVideoEntity =
        object : EntityInsertAdapter<HomeVideoModuleVideoEntity>() {
      // Ten columns; position orders the videos within one module when read back.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `home_video_module_video` (`categoryId`,`moduleId`,`position`,`videoId`,`posterUrl`,`playCount`,`tags`,`badgeTagId`,`badgeTagName`,`badgeLevelId`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // videoId is already a Long and is bound as is; it is the value later joined against
      // video_detail.
      protected override fun bind(statement: SQLiteStatement, entity: HomeVideoModuleVideoEntity) {
        statement.bindText(1, entity.categoryId)
        statement.bindText(2, entity.moduleId)
        statement.bindLong(3, entity.position.toLong())
        statement.bindLong(4, entity.videoId)
        statement.bindText(5, entity.posterUrl)
        statement.bindLong(6, entity.playCount.toLong())
        statement.bindText(7, entity.tags)
        // Each optional badge field is copied to a local first so the null check and the bind see
        // the same value; null becomes SQL NULL rather than an empty string.
        val _tmpBadgeTagId: String? = entity.badgeTagId
        if (_tmpBadgeTagId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpBadgeTagId)
        }
        val _tmpBadgeTagName: String? = entity.badgeTagName
        if (_tmpBadgeTagName == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpBadgeTagName)
        }
        val _tmpBadgeLevelId: String? = entity.badgeLevelId
        if (_tmpBadgeLevelId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpBadgeLevelId)
        }
      }
    }
    this.__insertAdapterOfHomeFeedEntity = object : EntityInsertAdapter<HomeFeedEntity>() {
      // Eight columns; updateTime comes from the entity while updatedAt is a separate long, and
      // both are stored unchanged.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `home_feed` (`categoryId`,`feedType`,`title`,`updateTime`,`hasMore`,`pageTotal`,`pageCount`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

      // Binds the feed header; pageTotal and pageCount are Ints widened to Long.
      protected override fun bind(statement: SQLiteStatement, entity: HomeFeedEntity) {
        statement.bindText(1, entity.categoryId)
        statement.bindText(2, entity.feedType)
        statement.bindText(3, entity.title)
        statement.bindLong(4, entity.updateTime)
        // hasMore is stored as 1 or 0 and read back in getFeed as true for any non-zero value.
        val _tmp: Int = if (entity.hasMore) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.pageTotal.toLong())
        statement.bindLong(7, entity.pageCount.toLong())
        statement.bindLong(8, entity.updatedAt)
      }
    }
    this.__insertAdapterOfHomeFeedVideoEntity = object : EntityInsertAdapter<HomeFeedVideoEntity>() {
      // Same layout as the module link table, with feedType in column 2, so both link tables can
      // be read into HomeCachedVideoRow by the same SELECT shape.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `home_feed_video` (`categoryId`,`feedType`,`position`,`videoId`,`posterUrl`,`playCount`,`tags`,`badgeTagId`,`badgeTagName`,`badgeLevelId`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 10 follow the INSERT column list; columns 8 to 10 may be NULL.
      protected override fun bind(statement: SQLiteStatement, entity: HomeFeedVideoEntity) {
        statement.bindText(1, entity.categoryId)
        statement.bindText(2, entity.feedType)
        statement.bindLong(3, entity.position.toLong())
        statement.bindLong(4, entity.videoId)
        statement.bindText(5, entity.posterUrl)
        statement.bindLong(6, entity.playCount.toLong())
        statement.bindText(7, entity.tags)
        val _tmpBadgeTagId: String? = entity.badgeTagId
        if (_tmpBadgeTagId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpBadgeTagId)
        }
        val _tmpBadgeTagName: String? = entity.badgeTagName
        if (_tmpBadgeTagName == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpBadgeTagName)
        }
        val _tmpBadgeLevelId: String? = entity.badgeLevelId
        if (_tmpBadgeLevelId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpBadgeLevelId)
        }
      }
    }
  }

  /**
   * Runs as a write (read-only false) inside a transaction (true), inserting or replacing the
   * single snapshot row for its category.
   */
  public override suspend fun upsertVideoModulesSnapshot(row: HomeVideoModulesSnapshotEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHomeVideoModulesSnapshotEntity.insert(_connection, row)
  }

  /**
   * Runs the interface's default body inside one transaction, so every DAO call it makes on this
   * database either commits together or rolls back together if any of them throws.
   */
  public override suspend fun replaceVideoModules(
    snapshot: HomeVideoModulesSnapshotEntity,
    modules: List<HomeVideoModuleEntity>,
    moduleVideos: List<HomeVideoModuleVideoEntity>,
  ) {
    // The default body is reached through the qualified super call; callers reading during the
    // transaction do not see its writes until it commits.
    performInTransactionSuspending(__db) {
      super@HomeCacheDao_Impl.replaceVideoModules(snapshot, modules, moduleVideos)
    }
  }

  /**
   * Inserts each row with the same prepared statement inside one transaction; an empty list writes
   * nothing, and a failing row aborts the whole batch.
   */
  public override suspend fun insertVideoModules(rows: List<HomeVideoModuleEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHomeVideoModuleEntity.insert(_connection, rows)
  }

  /**
   * Batch insert of module link rows, all in one transaction; rows sharing a key replace each
   * other, the last one in the list winning.
   */
  public override suspend fun insertVideoModuleVideos(rows: List<HomeVideoModuleVideoEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHomeVideoModuleVideoEntity.insert(_connection, rows)
  }

  /**
   * Inserts or replaces one feed header row as a write inside a transaction.
   */
  public override suspend fun upsertFeed(row: HomeFeedEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHomeFeedEntity.insert(_connection, row)
  }

  /**
   * Wraps the interface's default replaceFeed in one transaction, so the header and its video rows
   * are written together or not at all.
   */
  public override suspend fun replaceFeed(row: HomeFeedEntity, videos: List<HomeFeedVideoEntity>) {
    performInTransactionSuspending(__db) {
      super@HomeCacheDao_Impl.replaceFeed(row, videos)
    }
  }

  /**
   * Batch insert of feed link rows in a single transaction; an empty list leaves the table as it
   * was.
   */
  public override suspend fun insertFeedVideos(rows: List<HomeFeedVideoEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHomeFeedVideoEntity.insert(_connection, rows)
  }

  /**
   * Removes the module rows of one category only; its snapshot and module link rows stay until
   * deleted by their own calls.
   */
  public override suspend fun deleteVideoModules(categoryId: String) {
    val _sql: String = "DELETE FROM home_video_module WHERE categoryId = ?"
    // The flags mark the call as a write (not read-only) that runs in a transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, categoryId)
        // A DELETE returns no rows, so one step runs it to completion; a category with no rows
        // simply deletes nothing.
        _stmt.step()
      } finally {
        // Closing in finally releases the statement even when binding or stepping throws.
        _stmt.close()
      }
    }
  }

  /**
   * With no WHERE clause this empties home_video_module for every category.
   */
  public override suspend fun deleteAllVideoModules() {
    val _sql: String = "DELETE FROM home_video_module"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the snapshot table for all categories; modules and link rows are left in place.
   */
  public override suspend fun deleteAllVideoModulesSnapshots() {
    val _sql: String = "DELETE FROM home_video_modules_snapshot"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the module link table; modules themselves remain.
   */
  public override suspend fun deleteAllVideoModuleVideos() {
    val _sql: String = "DELETE FROM home_video_module_video"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties home_feed for every category and feed type.
   */
  public override suspend fun deleteAllFeeds() {
    val _sql: String = "DELETE FROM home_feed"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties home_feed_video; feed headers stay.
   */
  public override suspend fun deleteAllFeedVideos() {
    val _sql: String = "DELETE FROM home_feed_video"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the module link rows of one category, across all its modules.
   */
  public override suspend fun deleteVideoModuleVideos(categoryId: String) {
    val _sql: String = "DELETE FROM home_video_module_video WHERE categoryId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, categoryId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the interface's default pruning body in one transaction so its deletes across tables
   * apply together.
   */
  public override suspend fun pruneInactiveCategories(activeCategoryIds: List<String>) {
    performInTransactionSuspending(__db) {
      super@HomeCacheDao_Impl.pruneInactiveCategories(activeCategoryIds)
    }
  }

  /**
   * Returns each videoId that appears in either link table; UNION drops duplicates, so an id used
   * by both a feed and a module is listed once.
   */
  public override suspend fun getAllReferencedVideoIds(): List<Long> {
    // trimMargin strips everything up to and including each line's leading bar; the remaining
    // blank lines are whitespace that SQLite ignores.
    val _sql: String = """
        |
        |        SELECT videoId FROM home_feed_video
        |        UNION
        |        SELECT videoId FROM home_video_module_video
        |        
        """.trimMargin()
    // A read-only call without a transaction, since it only reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        // Each step moves to the next result row until none remain; with both tables empty the
        // list is empty. No ORDER BY is given, so the order of ids is not fixed.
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
   * Deletes snapshot rows whose category is not in the given list. For ["a", "b"] the SQL becomes
   * NOT IN (?,?) with "a" bound at 1 and "b" at 2, so only those two categories survive.
   */
  public override suspend fun deleteInactiveVideoModulesSnapshots(activeCategoryIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM home_video_modules_snapshot WHERE categoryId NOT IN (")
    val _inputSize: Int = activeCategoryIds.size
    // Appends one comma-separated placeholder per id, so the statement's parameter count always
    // equals the list size.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds ids in list order starting at position 1, matching the placeholders just appended.
        for (_item: String in activeCategoryIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // With an empty list the clause reads NOT IN (), which SQLite treats as true for every
        // row, so every row is deleted.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same NOT IN filter applied to home_video_module; an empty list empties the table.
   */
  public override suspend fun deleteInactiveVideoModules(activeCategoryIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM home_video_module WHERE categoryId NOT IN (")
    val _inputSize: Int = activeCategoryIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in activeCategoryIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same NOT IN filter applied to module link rows; their own categoryId column decides, not any
   * module row.
   */
  public override suspend fun deleteInactiveVideoModuleVideos(activeCategoryIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM home_video_module_video WHERE categoryId NOT IN (")
    val _inputSize: Int = activeCategoryIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in activeCategoryIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same NOT IN filter applied to feed headers of every feed type.
   */
  public override suspend fun deleteInactiveFeeds(activeCategoryIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM home_feed WHERE categoryId NOT IN (")
    val _inputSize: Int = activeCategoryIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in activeCategoryIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same NOT IN filter applied to feed link rows.
   */
  public override suspend fun deleteInactiveFeedVideos(activeCategoryIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM home_feed_video WHERE categoryId NOT IN (")
    val _inputSize: Int = activeCategoryIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in activeCategoryIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the interface's default clearFeedType in one transaction, so its deletes apply together.
   */
  public override suspend fun clearFeedType(feedType: String) {
    performInTransactionSuspending(__db) {
      super@HomeCacheDao_Impl.clearFeedType(feedType)
    }
  }

  /**
   * Deletes headers of this feed type in every category, leaving other feed types untouched.
   */
  public override suspend fun deleteFeedsOfType(feedType: String) {
    val _sql: String = "DELETE FROM home_feed WHERE feedType = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, feedType)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only rows matching both the category and the feed type are removed; other feed types in the
   * same category stay.
   */
  public override suspend fun deleteFeedVideos(categoryId: String, feedType: String) {
    val _sql: String = "DELETE FROM home_feed_video WHERE categoryId = ? AND feedType = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, categoryId)
        // The second placeholder is bound explicitly at position 2, after categoryId at 1,
        // matching the order in the WHERE clause.
        _argIndex = 2
        _stmt.bindText(_argIndex, feedType)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes link rows of this feed type across all categories.
   */
  public override suspend fun deleteFeedVideosOfType(feedType: String) {
    val _sql: String = "DELETE FROM home_feed_video WHERE feedType = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, feedType)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the snapshot for one category, or null when none is stored.
   */
  public override suspend fun getVideoModulesSnapshot(categoryId: String): HomeVideoModulesSnapshotEntity? {
    val _sql: String = "SELECT * FROM home_video_modules_snapshot WHERE categoryId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, categoryId)
        // SELECT * gives no fixed column order, so each column is found by name; a missing column
        // throws instead of reading the wrong one.
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfModuleCount: Int = getColumnIndexOrThrow(_stmt, "moduleCount")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: HomeVideoModulesSnapshotEntity?
        if (_stmt.step()) {
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpModuleCount: Int
          // The stored value came from an Int, so narrowing back to Int restores it; a value
          // outside Int range would be truncated to its low 32 bits.
          _tmpModuleCount = _stmt.getLong(_columnIndexOfModuleCount).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = HomeVideoModulesSnapshotEntity(
            categoryId = _tmpCategoryId,
            moduleCount = _tmpModuleCount,
            updatedAt = _tmpUpdatedAt,
          )
        } else {
          // No matching row yields null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the modules of one category sorted by position, ascending; an unknown category gives
   * an empty list.
   */
  public override suspend fun getVideoModules(categoryId: String): List<HomeVideoModuleEntity> {
    val _sql: String = "SELECT * FROM home_video_module WHERE categoryId = ? ORDER BY position ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, categoryId)
        // Column indexes are looked up once before the loop and reused for every row.
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfModuleId: Int = getColumnIndexOrThrow(_stmt, "moduleId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
        val _columnIndexOfLayout: Int = getColumnIndexOrThrow(_stmt, "layout")
        val _columnIndexOfDisplayCount: Int = getColumnIndexOrThrow(_stmt, "displayCount")
        val _columnIndexOfDisplayRows: Int = getColumnIndexOrThrow(_stmt, "displayRows")
        val _columnIndexOfReturnLimit: Int = getColumnIndexOrThrow(_stmt, "returnLimit")
        val _columnIndexOfBuiltin: Int = getColumnIndexOrThrow(_stmt, "builtin")
        val _columnIndexOfDisplayTitle: Int = getColumnIndexOrThrow(_stmt, "displayTitle")
        val _columnIndexOfDisplayEpisode: Int = getColumnIndexOrThrow(_stmt, "displayEpisode")
        val _columnIndexOfDisplayBadge: Int = getColumnIndexOrThrow(_stmt, "displayBadge")
        val _columnIndexOfDisplayRank: Int = getColumnIndexOrThrow(_stmt, "displayRank")
        val _columnIndexOfBoardTabsJson: Int = getColumnIndexOrThrow(_stmt, "boardTabsJson")
        val _columnIndexOfVideoCount: Int = getColumnIndexOrThrow(_stmt, "videoCount")
        val _result: MutableList<HomeVideoModuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HomeVideoModuleEntity
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpModuleId: String
          _tmpModuleId = _stmt.getText(_columnIndexOfModuleId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCover: String
          _tmpCover = _stmt.getText(_columnIndexOfCover)
          val _tmpLayout: String
          _tmpLayout = _stmt.getText(_columnIndexOfLayout)
          val _tmpDisplayCount: Int
          _tmpDisplayCount = _stmt.getLong(_columnIndexOfDisplayCount).toInt()
          val _tmpDisplayRows: Int
          _tmpDisplayRows = _stmt.getLong(_columnIndexOfDisplayRows).toInt()
          val _tmpReturnLimit: Int
          _tmpReturnLimit = _stmt.getLong(_columnIndexOfReturnLimit).toInt()
          val _tmpBuiltin: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBuiltin).toInt()
          // Any non-zero stored value reads as true, for example 1 or 2, and only 0 reads as
          // false.
          _tmpBuiltin = _tmp != 0
          val _tmpDisplayTitle: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDisplayTitle).toInt()
          _tmpDisplayTitle = _tmp_1 != 0
          val _tmpDisplayEpisode: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfDisplayEpisode).toInt()
          _tmpDisplayEpisode = _tmp_2 != 0
          val _tmpDisplayBadge: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfDisplayBadge).toInt()
          _tmpDisplayBadge = _tmp_3 != 0
          val _tmpDisplayRank: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfDisplayRank).toInt()
          _tmpDisplayRank = _tmp_4 != 0
          val _tmpBoardTabsJson: String
          // The JSON text is returned as stored; parsing it is left to the caller.
          _tmpBoardTabsJson = _stmt.getText(_columnIndexOfBoardTabsJson)
          val _tmpVideoCount: Int
          // videoCount is the stored number from the module row, not a count of the link rows.
          _tmpVideoCount = _stmt.getLong(_columnIndexOfVideoCount).toInt()
          _item = HomeVideoModuleEntity(
            categoryId = _tmpCategoryId,
            moduleId = _tmpModuleId,
            position = _tmpPosition,
            name = _tmpName,
            source = _tmpSource,
            cover = _tmpCover,
            layout = _tmpLayout,
            displayCount = _tmpDisplayCount,
            displayRows = _tmpDisplayRows,
            returnLimit = _tmpReturnLimit,
            builtin = _tmpBuiltin,
            displayTitle = _tmpDisplayTitle,
            displayEpisode = _tmpDisplayEpisode,
            displayBadge = _tmpDisplayBadge,
            displayRank = _tmpDisplayRank,
            boardTabsJson = _tmpBoardTabsJson,
            videoCount = _tmpVideoCount,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the videos of one module in position order, each merged with its detail row; link rows
   * whose videoId has no row in video_detail are dropped by the inner join.
   */
  public override suspend fun getVideoModuleVideos(categoryId: String, moduleId: String): List<HomeCachedVideoRow> {
    // Columns come from two tables, so they are read by fixed position rather than by name: 0 is
    // link.position through 16 is link.badgeLevelId, and the indexes below must follow this SELECT
    // list.
    val _sql: String = """
        |
        |        SELECT link.position, detail.videoId, detail.title, detail.subTitle, detail.coverUrl,
        |            link.posterUrl, detail.totalEpisodes, detail.currentEpisodes, detail.isFinished,
        |            detail.updateSchedule, detail.customText, link.playCount, detail.score, link.tags,
        |            link.badgeTagId, link.badgeTagName, link.badgeLevelId
        |        FROM home_video_module_video AS link
        |        INNER JOIN video_detail AS detail ON detail.videoId = link.videoId
        |        WHERE link.categoryId = ? AND link.moduleId = ?
        |        ORDER BY link.position ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds categoryId at 1 and moduleId at 2 to match the order of the WHERE clause.
        _stmt.bindText(_argIndex, categoryId)
        _argIndex = 2
        _stmt.bindText(_argIndex, moduleId)
        val _result: MutableList<HomeCachedVideoRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: HomeCachedVideoRow
          val _tmpPosition: Int
          // Column indexes here are 0-based, unlike the 1-based bind positions above.
          _tmpPosition = _stmt.getLong(0).toInt()
          val _tmpVideoId: Long
          _tmpVideoId = _stmt.getLong(1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(2)
          // Nullable detail columns are checked with isNull first, so SQL NULL becomes Kotlin null
          // instead of empty text or 0.
          val _tmpSubTitle: String?
          if (_stmt.isNull(3)) {
            _tmpSubTitle = null
          } else {
            _tmpSubTitle = _stmt.getText(3)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(4)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(4)
          }
          val _tmpPosterUrl: String
          _tmpPosterUrl = _stmt.getText(5)
          val _tmpTotalEpisodes: Int?
          if (_stmt.isNull(6)) {
            _tmpTotalEpisodes = null
          } else {
            _tmpTotalEpisodes = _stmt.getLong(6).toInt()
          }
          val _tmpCurrentEpisodes: Int?
          if (_stmt.isNull(7)) {
            _tmpCurrentEpisodes = null
          } else {
            _tmpCurrentEpisodes = _stmt.getLong(7).toInt()
          }
          // isFinished has three states: NULL stays null, 0 becomes false, any other number
          // becomes true.
          val _tmpIsFinishedValue: Int?
          if (_stmt.isNull(8)) {
            _tmpIsFinishedValue = null
          } else {
            _tmpIsFinishedValue = _stmt.getLong(8).toInt()
          }
          val _tmpIsFinished: Boolean?
          if (_tmpIsFinishedValue == null) {
            _tmpIsFinished = null
          } else {
            _tmpIsFinished = _tmpIsFinishedValue != 0
          }
          val _tmpUpdateSchedule: String?
          if (_stmt.isNull(9)) {
            _tmpUpdateSchedule = null
          } else {
            _tmpUpdateSchedule = _stmt.getText(9)
          }
          val _tmpCustomText: String?
          if (_stmt.isNull(10)) {
            _tmpCustomText = null
          } else {
            _tmpCustomText = _stmt.getText(10)
          }
          val _tmpPlayCount: Int
          _tmpPlayCount = _stmt.getLong(11).toInt()
          // score is read as a double and may be null when the detail row has none.
          val _tmpScore: Double?
          if (_stmt.isNull(12)) {
            _tmpScore = null
          } else {
            _tmpScore = _stmt.getDouble(12)
          }
          val _tmpTagsText: String
          // The link row's tags text is passed through unchanged as tagsText.
          _tmpTagsText = _stmt.getText(13)
          val _tmpBadgeTagId: String?
          if (_stmt.isNull(14)) {
            _tmpBadgeTagId = null
          } else {
            _tmpBadgeTagId = _stmt.getText(14)
          }
          val _tmpBadgeTagName: String?
          if (_stmt.isNull(15)) {
            _tmpBadgeTagName = null
          } else {
            _tmpBadgeTagName = _stmt.getText(15)
          }
          val _tmpBadgeLevelId: String?
          if (_stmt.isNull(16)) {
            _tmpBadgeLevelId = null
          } else {
            _tmpBadgeLevelId = _stmt.getText(16)
          }
          _item = HomeCachedVideoRow(
            position = _tmpPosition,
            videoId = _tmpVideoId,
            title = _tmpTitle,
            subTitle = _tmpSubTitle,
            coverUrl = _tmpCoverUrl,
            posterUrl = _tmpPosterUrl,
            totalEpisodes = _tmpTotalEpisodes,
            currentEpisodes = _tmpCurrentEpisodes,
            isFinished = _tmpIsFinished,
            updateSchedule = _tmpUpdateSchedule,
            customText = _tmpCustomText,
            playCount = _tmpPlayCount,
            score = _tmpScore,
            tagsText = _tmpTagsText,
            badgeTagId = _tmpBadgeTagId,
            badgeTagName = _tmpBadgeTagName,
            badgeLevelId = _tmpBadgeLevelId,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the header for one category and feed type, or null when absent; only the first match
   * is read.
   */
  public override suspend fun getFeed(categoryId: String, feedType: String): HomeFeedEntity? {
    val _sql: String = "SELECT * FROM home_feed WHERE categoryId = ? AND feedType = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, categoryId)
        _argIndex = 2
        _stmt.bindText(_argIndex, feedType)
        // Columns are found by name because the query selects every column with *.
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfFeedType: Int = getColumnIndexOrThrow(_stmt, "feedType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUpdateTime: Int = getColumnIndexOrThrow(_stmt, "updateTime")
        val _columnIndexOfHasMore: Int = getColumnIndexOrThrow(_stmt, "hasMore")
        val _columnIndexOfPageTotal: Int = getColumnIndexOrThrow(_stmt, "pageTotal")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "pageCount")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: HomeFeedEntity?
        if (_stmt.step()) {
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpFeedType: String
          _tmpFeedType = _stmt.getText(_columnIndexOfFeedType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUpdateTime: Long
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime)
          val _tmpHasMore: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasMore).toInt()
          // hasMore is true for any non-zero stored value.
          _tmpHasMore = _tmp != 0
          val _tmpPageTotal: Int
          _tmpPageTotal = _stmt.getLong(_columnIndexOfPageTotal).toInt()
          val _tmpPageCount: Int
          _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = HomeFeedEntity(
            categoryId = _tmpCategoryId,
            feedType = _tmpFeedType,
            title = _tmpTitle,
            updateTime = _tmpUpdateTime,
            hasMore = _tmpHasMore,
            pageTotal = _tmpPageTotal,
            pageCount = _tmpPageCount,
            updatedAt = _tmpUpdatedAt,
          )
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
   * Same join and mapping as getVideoModuleVideos, keyed by feed type instead of module; videos
   * without a detail row are left out.
   */
  public override suspend fun getFeedVideos(categoryId: String, feedType: String): List<HomeCachedVideoRow> {
    val _sql: String = """
        |
        |        SELECT link.position, detail.videoId, detail.title, detail.subTitle, detail.coverUrl,
        |            link.posterUrl, detail.totalEpisodes, detail.currentEpisodes, detail.isFinished,
        |            detail.updateSchedule, detail.customText, link.playCount, detail.score, link.tags,
        |            link.badgeTagId, link.badgeTagName, link.badgeLevelId
        |        FROM home_feed_video AS link
        |        INNER JOIN video_detail AS detail ON detail.videoId = link.videoId
        |        WHERE link.categoryId = ? AND link.feedType = ?
        |        ORDER BY link.position ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, categoryId)
        _argIndex = 2
        _stmt.bindText(_argIndex, feedType)
        // An unknown category or feed type, or one whose videos all lack detail rows, yields an
        // empty list.
        val _result: MutableList<HomeCachedVideoRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: HomeCachedVideoRow
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(0).toInt()
          val _tmpVideoId: Long
          _tmpVideoId = _stmt.getLong(1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(2)
          val _tmpSubTitle: String?
          if (_stmt.isNull(3)) {
            _tmpSubTitle = null
          } else {
            _tmpSubTitle = _stmt.getText(3)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(4)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(4)
          }
          val _tmpPosterUrl: String
          _tmpPosterUrl = _stmt.getText(5)
          val _tmpTotalEpisodes: Int?
          if (_stmt.isNull(6)) {
            _tmpTotalEpisodes = null
          } else {
            _tmpTotalEpisodes = _stmt.getLong(6).toInt()
          }
          val _tmpCurrentEpisodes: Int?
          if (_stmt.isNull(7)) {
            _tmpCurrentEpisodes = null
          } else {
            _tmpCurrentEpisodes = _stmt.getLong(7).toInt()
          }
          // The finished flag keeps its null state; only a stored number is turned into true or
          // false.
          val _tmpIsFinishedValue: Int?
          if (_stmt.isNull(8)) {
            _tmpIsFinishedValue = null
          } else {
            _tmpIsFinishedValue = _stmt.getLong(8).toInt()
          }
          val _tmpIsFinished: Boolean?
          if (_tmpIsFinishedValue == null) {
            _tmpIsFinished = null
          } else {
            _tmpIsFinished = _tmpIsFinishedValue != 0
          }
          val _tmpUpdateSchedule: String?
          if (_stmt.isNull(9)) {
            _tmpUpdateSchedule = null
          } else {
            _tmpUpdateSchedule = _stmt.getText(9)
          }
          val _tmpCustomText: String?
          if (_stmt.isNull(10)) {
            _tmpCustomText = null
          } else {
            _tmpCustomText = _stmt.getText(10)
          }
          val _tmpPlayCount: Int
          _tmpPlayCount = _stmt.getLong(11).toInt()
          val _tmpScore: Double?
          if (_stmt.isNull(12)) {
            _tmpScore = null
          } else {
            _tmpScore = _stmt.getDouble(12)
          }
          val _tmpTagsText: String
          _tmpTagsText = _stmt.getText(13)
          val _tmpBadgeTagId: String?
          if (_stmt.isNull(14)) {
            _tmpBadgeTagId = null
          } else {
            _tmpBadgeTagId = _stmt.getText(14)
          }
          val _tmpBadgeTagName: String?
          if (_stmt.isNull(15)) {
            _tmpBadgeTagName = null
          } else {
            _tmpBadgeTagName = _stmt.getText(15)
          }
          val _tmpBadgeLevelId: String?
          if (_stmt.isNull(16)) {
            _tmpBadgeLevelId = null
          } else {
            _tmpBadgeLevelId = _stmt.getText(16)
          }
          _item = HomeCachedVideoRow(
            position = _tmpPosition,
            videoId = _tmpVideoId,
            title = _tmpTitle,
            subTitle = _tmpSubTitle,
            coverUrl = _tmpCoverUrl,
            posterUrl = _tmpPosterUrl,
            totalEpisodes = _tmpTotalEpisodes,
            currentEpisodes = _tmpCurrentEpisodes,
            isFinished = _tmpIsFinished,
            updateSchedule = _tmpUpdateSchedule,
            customText = _tmpCustomText,
            playCount = _tmpPlayCount,
            score = _tmpScore,
            tagsText = _tmpTagsText,
            badgeTagId = _tmpBadgeTagId,
            badgeTagName = _tmpBadgeTagName,
            badgeLevelId = _tmpBadgeLevelId,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Passes the block to the interface's default safeDbCall unchanged; no transaction is added
   * here, so the block's calls each run on their own.
   */
  public override suspend fun <T : Any?> safeDbCall(block: suspend () -> T): Either<DomainError, T> = super.safeDbCall(block)

  public companion object {
    // Returns an empty list: every column here is bound and read as text, long, double or null, so
    // no type converters are needed.
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
