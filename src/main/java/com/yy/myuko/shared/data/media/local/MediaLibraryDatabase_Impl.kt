/*
 * Opens, checks and tracks the on-device SQLite store that holds video details, play sources,
 * episodes, play history, the sync outbox, watch state, home feed caches, danmaku snapshots and
 * home banners, and hands out one data access object per area. createOpenDelegate supplies the
 * schema at version 10. Its createAllTables builds the fourteen data tables and their indices on a
 * new store, and its onValidateSchema compares each live table against the expected columns, keys
 * and indices. Its onOpen starts change tracking for the tables that createInvalidationTracker
 * names, so writes made through the DAOs can reach observers. The DAO getters build each DAO on
 * first use and then return that same instance for the life of this database object.
 */
package com.yy.myuko.shared.data.media.local

import androidx.compose.runtime.internal.StabilityInferred
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import com.yy.myuko.shared.data.banner.local.BannerCacheDao
import com.yy.myuko.shared.data.banner.local.BannerCacheDao_Impl
import com.yy.myuko.shared.data.danmaku.local.DanmakuSnapshotDao
import com.yy.myuko.shared.data.danmaku.local.DanmakuSnapshotDao_Impl
import com.yy.myuko.shared.data.home.local.HomeCacheDao
import com.yy.myuko.shared.data.home.local.HomeCacheDao_Impl
import com.yy.myuko.shared.data.playback.local.EpisodeWatchStateDao
import com.yy.myuko.shared.data.playback.local.EpisodeWatchStateDao_Impl
import com.yy.myuko.shared.data.playhistory.local.PlayHistoryRecordDao
import com.yy.myuko.shared.data.playhistory.local.PlayHistoryRecordDao_Impl
import com.yy.myuko.shared.data.playhistory.local.PlayHistorySyncOutboxDao
import com.yy.myuko.shared.data.playhistory.local.PlayHistorySyncOutboxDao_Impl
import kotlin.reflect.KClass

/**
 * The schema text in createAllTables, the drop list in dropAllTables, the expected descriptions in
 * onValidateSchema and the table list in createInvalidationTracker must all name the same fourteen
 * tables. A table added to only one of them is either not checked on open or not watched for
 * changes. The suppressions cover unchecked-cast and deprecation warnings anywhere in the class.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
@StabilityInferred(parameters = 0)
public class MediaLibraryDatabase_Impl : MediaLibraryDatabase() {
  /**
   * Built on the first getMediaLibraryDao call, with this database passed in as its owner.
   * Kotlin's default lazy is synchronized, so callers that race on the first call still share one
   * instance.
   */
  private val _mediaLibraryDao: Lazy<MediaLibraryDao> = lazy {
    MediaLibraryDao_Impl(this)
  }

  /**
   * Built lazily on the first getPlayHistoryRecordDao call, using the same single-instance pattern
   * as the media library DAO.
   */
  private val _playHistoryRecordDao: Lazy<PlayHistoryRecordDao> = lazy {
    PlayHistoryRecordDao_Impl(this)
  }

  /**
   * Created once, on the first getPlayHistorySyncOutboxDao call, and reused after that.
   */
  private val _playHistorySyncOutboxDao: Lazy<PlayHistorySyncOutboxDao> = lazy {
    PlayHistorySyncOutboxDao_Impl(this)
  }

  /**
   * Created once, on the first getEpisodeWatchStateDao call, and reused after that.
   */
  private val _episodeWatchStateDao: Lazy<EpisodeWatchStateDao> = lazy {
    EpisodeWatchStateDao_Impl(this)
  }

  /**
   * Created once, on the first getHomeCacheDao call, and reused after that.
   */
  private val _homeCacheDao: Lazy<HomeCacheDao> = lazy {
    HomeCacheDao_Impl(this)
  }

  /**
   * Created once, on the first getDanmakuSnapshotDao call, and reused after that.
   */
  private val _danmakuSnapshotDao: Lazy<DanmakuSnapshotDao> = lazy {
    DanmakuSnapshotDao_Impl(this)
  }

  /**
   * Created once, on the first getBannerCacheDao call, and reused after that.
   */
  private val _bannerCacheDao: Lazy<BannerCacheDao> = lazy {
    BannerCacheDao_Impl(this)
  }

  /**
   * Builds a new delegate on each call; Room runs its callbacks on the connection it passes in
   * while creating, migrating, validating and opening the store. The version number and the hashes
   * given to the constructor are what Room compares against the store on disk.
   */
  override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash must equal the literal that createAllTables writes into room_master_table; if
    // one is changed without the other, the stored hash no longer agrees with the expected one
    // when an existing store is opened.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(10, "3da8db6ff1ebfe0d813ecc4a994a6e18", "daf80297796242f4b5be00e23c26a574") {
      // Runs when the store is built from scratch. Every statement uses IF NOT EXISTS, so a table
      // or index that is already present is kept rather than raising an error. The master table
      // row is written last, after every data table and index exists.
      public override fun createAllTables(connection: SQLiteConnection) {
        // NOT NULL here must line up with a true notNull flag in the matching onValidateSchema
        // map, and a nullable column with false. For example, title is NOT NULL and gets true,
        // while subTitle has no NOT NULL and gets false.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_detail` (`videoId` INTEGER NOT NULL, `title` TEXT NOT NULL, `subTitle` TEXT, `coverUrl` TEXT, `coverLocalPath` TEXT, `description` TEXT, `score` REAL, `totalEpisodes` INTEGER, `currentEpisodes` INTEGER, `isFinished` INTEGER, `categoryName` TEXT, `year` INTEGER, `updateSchedule` TEXT, `customText` TEXT, `defaultAspectRatio` TEXT, `videoStatus` INTEGER, `sourceRank` INTEGER NOT NULL, `fetchedAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`videoId`))")
        // The composite key allows one row per video and player code; a second row for the same
        // pair is a key conflict, not an extra row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_play_source` (`videoId` INTEGER NOT NULL, `playerCode` TEXT NOT NULL, `playerName` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `lastSeenRemoteAt` INTEGER, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`videoId`, `playerCode`))")
        // Keyed by video, player code and episode number, so each player code keeps its own
        // episode list for the same video.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_episode` (`videoId` INTEGER NOT NULL, `playerCode` TEXT NOT NULL, `episodeNum` INTEGER NOT NULL, `episodeName` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`videoId`, `playerCode`, `episodeNum`))")
        // The key ends at episodeName and does not include episodeNum, so two records that differ
        // only in episodeNum compete for one key slot for the same viewer, video and player code.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `play_history` (`viewerKey` TEXT NOT NULL, `videoId` INTEGER NOT NULL, `playerCode` TEXT NOT NULL, `episodeName` TEXT NOT NULL, `episodeNum` INTEGER NOT NULL, `playPositionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`viewerKey`, `videoId`, `playerCode`, `episodeName`))")
        // The name and column of each CREATE INDEX must match a TableInfo.Index entry in
        // onValidateSchema, or validation reports play_history as different.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_play_history_viewerKey` ON `play_history` (`viewerKey`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_play_history_updatedAt` ON `play_history` (`updatedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_play_history_videoId` ON `play_history` (`videoId`)")
        // Keyed only by viewer and video, so there is at most one tombstone per viewer and video,
        // whatever the player code or episode.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `play_history_delete_tombstone` (`viewerKey` TEXT NOT NULL, `videoId` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL, PRIMARY KEY(`viewerKey`, `videoId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_play_history_delete_tombstone_viewerKey` ON `play_history_delete_tombstone` (`viewerKey`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_play_history_delete_tombstone_deletedAt` ON `play_history_delete_tombstone` (`deletedAt`)")
        // The key is viewer, video, op and episode number. Player code, episode name, positions
        // and the retry fields are ordinary columns, so a second entry with the same four key
        // values conflicts with the first instead of adding a row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `play_history_sync_outbox` (`viewerKey` TEXT NOT NULL, `videoId` INTEGER NOT NULL, `op` TEXT NOT NULL, `episodeNum` INTEGER NOT NULL, `playerCode` TEXT NOT NULL, `episodeName` TEXT NOT NULL, `playPositionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `lastPlayTime` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, `lastError` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`viewerKey`, `videoId`, `op`, `episodeNum`))")
        // Columns are ordered viewerKey then nextAttemptAt, so SQLite can find one viewer's rows
        // already sorted by nextAttemptAt. The single-column viewerKey index beside it covers the
        // same leading column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_play_history_sync_outbox_viewerKey_nextAttemptAt` ON `play_history_sync_outbox` (`viewerKey`, `nextAttemptAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_play_history_sync_outbox_viewerKey` ON `play_history_sync_outbox` (`viewerKey`)")
        // Keyed by video and episode number only, with no viewer column, so each episode of a
        // video has one watch-state row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `episode_watch_state` (`videoId` INTEGER NOT NULL, `episodeNum` INTEGER NOT NULL, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`videoId`, `episodeNum`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_episode_watch_state_videoId` ON `episode_watch_state` (`videoId`)")
        // One feed header row per category and feed type; pageTotal, pageCount and hasMore are
        // stored next to it as plain columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `home_feed` (`categoryId` TEXT NOT NULL, `feedType` TEXT NOT NULL, `title` TEXT NOT NULL, `updateTime` INTEGER NOT NULL, `hasMore` INTEGER NOT NULL, `pageTotal` INTEGER NOT NULL, `pageCount` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`categoryId`, `feedType`))")
        // Rows are keyed by slot position within a category and feed type, and videoId is outside
        // the key. The same video can therefore fill two positions, but one position holds only
        // one video.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `home_feed_video` (`categoryId` TEXT NOT NULL, `feedType` TEXT NOT NULL, `position` INTEGER NOT NULL, `videoId` INTEGER NOT NULL, `posterUrl` TEXT NOT NULL, `playCount` INTEGER NOT NULL, `tags` TEXT NOT NULL, `badgeTagId` TEXT, `badgeTagName` TEXT, `badgeLevelId` TEXT, PRIMARY KEY(`categoryId`, `feedType`, `position`))")
        // One snapshot row per category.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `home_video_modules_snapshot` (`categoryId` TEXT NOT NULL, `moduleCount` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`categoryId`))")
        // Keyed by category and module id. position is an ordinary column, so the schema does not
        // stop two modules in a category from having the same position value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `home_video_module` (`categoryId` TEXT NOT NULL, `moduleId` TEXT NOT NULL, `position` INTEGER NOT NULL, `name` TEXT NOT NULL, `source` TEXT NOT NULL, `cover` TEXT NOT NULL, `layout` TEXT NOT NULL, `displayCount` INTEGER NOT NULL, `displayRows` INTEGER NOT NULL, `returnLimit` INTEGER NOT NULL, `builtin` INTEGER NOT NULL, `displayTitle` INTEGER NOT NULL, `displayEpisode` INTEGER NOT NULL, `displayBadge` INTEGER NOT NULL, `displayRank` INTEGER NOT NULL, `boardTabsJson` TEXT NOT NULL, `videoCount` INTEGER NOT NULL, PRIMARY KEY(`categoryId`, `moduleId`))")
        // Mirrors home_feed_video, with moduleId in place of feedType, so each module keeps its
        // own ordered slots per category.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `home_video_module_video` (`categoryId` TEXT NOT NULL, `moduleId` TEXT NOT NULL, `position` INTEGER NOT NULL, `videoId` INTEGER NOT NULL, `posterUrl` TEXT NOT NULL, `playCount` INTEGER NOT NULL, `tags` TEXT NOT NULL, `badgeTagId` TEXT, `badgeTagName` TEXT, `badgeLevelId` TEXT, PRIMARY KEY(`categoryId`, `moduleId`, `position`))")
        // videoId is TEXT here, while the other tables store it as INTEGER. The DEFAULT 0 on
        // downloadProtected must be matched by the "0" default in this table's validation map.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `danmaku_snapshot` (`videoId` TEXT NOT NULL, `playerCode` TEXT NOT NULL, `episodeNum` INTEGER NOT NULL, `payload` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `downloadProtected` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`videoId`, `playerCode`, `episodeNum`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_danmaku_snapshot_videoId` ON `danmaku_snapshot` (`videoId`)")
        // Banners are keyed by category and orderIndex; bannerId is an ordinary column, so the
        // same banner can appear at two indexes.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `home_banner` (`categoryId` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, `bannerId` TEXT NOT NULL, `title` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `linkType` INTEGER NOT NULL, `linkId` TEXT NOT NULL, `linkUrl` TEXT NOT NULL, `slotPosition` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `status` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`categoryId`, `orderIndex`))")
        // Bookkeeping table for the schema hash. It is created here but is not in dropAllTables,
        // so it survives a drop of the data tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps a single hash row and overwrites any earlier one.
        // The literal must equal the first hash given to the delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3da8db6ff1ebfe0d813ecc4a994a6e18')")
      }

      // Drops the fourteen data tables and leaves room_master_table in place. SQLite removes each
      // table's indices along with it, so no separate DROP INDEX is needed.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `video_detail`")
        connection.execSQL("DROP TABLE IF EXISTS `video_play_source`")
        connection.execSQL("DROP TABLE IF EXISTS `video_episode`")
        connection.execSQL("DROP TABLE IF EXISTS `play_history`")
        connection.execSQL("DROP TABLE IF EXISTS `play_history_delete_tombstone`")
        connection.execSQL("DROP TABLE IF EXISTS `play_history_sync_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `episode_watch_state`")
        connection.execSQL("DROP TABLE IF EXISTS `home_feed`")
        connection.execSQL("DROP TABLE IF EXISTS `home_feed_video`")
        connection.execSQL("DROP TABLE IF EXISTS `home_video_modules_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `home_video_module`")
        connection.execSQL("DROP TABLE IF EXISTS `home_video_module_video`")
        connection.execSQL("DROP TABLE IF EXISTS `danmaku_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `home_banner`")
      }

      // Nothing extra runs after creation; createAllTables has already written every table, index
      // and the hash row.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on each open, after the schema has been created or checked.
      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection, so writes to the tables named in
        // createInvalidationTracker are recorded from the first open.
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step touches the schema.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes FTS sync triggers before migration. The shadow table map in
        // createInvalidationTracker is empty, so this schema declares no FTS table for those
        // triggers to belong to.
        dropFtsSyncTriggers(connection)
      }

      // No work after migration; onValidateSchema is what confirms the result.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks tables in the order createAllTables builds them and returns at the first mismatch,
      // so a failure report names only one table even if several differ. For each table it builds
      // the expected TableInfo from column, foreign key and index sets, reads the live TableInfo
      // from the connection, and compares the two with equals.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Each Column takes the name, the SQLite type, the notNull flag, the primary key position
        // and the default. Position 0 means the column is outside the key, and 1, 2 and so on give
        // its place in a composite key. Here videoId is the only key column, at position 1, and
        // every other column has 0.
        val _columnsVideoDetail: MutableMap<String, TableInfo.Column> = mutableMapOf("videoId" to TableInfo.Column("videoId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "title" to TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "subTitle" to TableInfo.Column("subTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "coverUrl" to TableInfo.Column("coverUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "coverLocalPath" to TableInfo.Column("coverLocalPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "description" to TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "score" to TableInfo.Column("score", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "totalEpisodes" to TableInfo.Column("totalEpisodes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "currentEpisodes" to TableInfo.Column("currentEpisodes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "isFinished" to TableInfo.Column("isFinished", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "categoryName" to TableInfo.Column("categoryName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "year" to TableInfo.Column("year", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "updateSchedule" to TableInfo.Column("updateSchedule", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "customText" to TableInfo.Column("customText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "defaultAspectRatio" to TableInfo.Column("defaultAspectRatio", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "videoStatus" to TableInfo.Column("videoStatus", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "sourceRank" to TableInfo.Column("sourceRank", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "fetchedAt" to TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "updatedAt" to TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No table in this schema declares foreign keys, so every foreign key set stays empty.
        val _foreignKeysVideoDetail: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoDetail: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideoDetail: TableInfo = TableInfo("video_detail", _columnsVideoDetail, _foreignKeysVideoDetail, _indicesVideoDetail)
        // read builds a TableInfo from the table as it exists on the connection, in the same shape
        // as the expected description.
        val _existingVideoDetail: TableInfo = read(connection, "video_detail")
        // On a mismatch, the failure message names the table and its entity class, followed by the
        // Expected and Found descriptions so the two can be compared side by side.
        if (!_infoVideoDetail.equals(_existingVideoDetail)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |video_detail(com.yy.myuko.shared.data.media.model.VideoDetailEntity).
              | Expected:
              |""".trimMargin() + _infoVideoDetail + """
              |
              | Found:
              |""".trimMargin() + _existingVideoDetail)
        }
        // videoId is key column 1 and playerCode is column 2, matching PRIMARY KEY(videoId,
        // playerCode) in createAllTables.
        val _columnsVideoPlaySource: MutableMap<String, TableInfo.Column> = mutableMapOf("videoId" to TableInfo.Column("videoId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "playerCode" to TableInfo.Column("playerCode", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY), "playerName" to TableInfo.Column("playerName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "sortOrder" to TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "lastSeenRemoteAt" to TableInfo.Column("lastSeenRemoteAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "updatedAt" to TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideoPlaySource: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoPlaySource: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideoPlaySource: TableInfo = TableInfo("video_play_source", _columnsVideoPlaySource, _foreignKeysVideoPlaySource, _indicesVideoPlaySource)
        val _existingVideoPlaySource: TableInfo = read(connection, "video_play_source")
        if (!_infoVideoPlaySource.equals(_existingVideoPlaySource)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |video_play_source(com.yy.myuko.shared.data.media.model.PlaySourceEntity).
              | Expected:
              |""".trimMargin() + _infoVideoPlaySource + """
              |
              | Found:
              |""".trimMargin() + _existingVideoPlaySource)
        }
        // The three key positions 1, 2 and 3 follow the column order in PRIMARY KEY(videoId,
        // playerCode, episodeNum).
        val _columnsVideoEpisode: MutableMap<String, TableInfo.Column> = mutableMapOf("videoId" to TableInfo.Column("videoId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "playerCode" to TableInfo.Column("playerCode", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY), "episodeNum" to TableInfo.Column("episodeNum", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY), "episodeName" to TableInfo.Column("episodeName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "updatedAt" to TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideoEpisode: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoEpisode: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideoEpisode: TableInfo = TableInfo("video_episode", _columnsVideoEpisode, _foreignKeysVideoEpisode, _indicesVideoEpisode)
        val _existingVideoEpisode: TableInfo = read(connection, "video_episode")
        if (!_infoVideoEpisode.equals(_existingVideoEpisode)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |video_episode(com.yy.myuko.shared.data.media.model.EpisodeSnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoVideoEpisode + """
              |
              | Found:
              |""".trimMargin() + _existingVideoEpisode)
        }
        // viewerKey, videoId, playerCode and episodeName hold key positions 1 to 4, and episodeNum
        // is 0. This matches the four-column key in the CREATE TABLE statement.
        val _columnsPlayHistory: MutableMap<String, TableInfo.Column> = mutableMapOf("viewerKey" to TableInfo.Column("viewerKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "videoId" to TableInfo.Column("videoId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY), "playerCode" to TableInfo.Column("playerCode", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY), "episodeName" to TableInfo.Column("episodeName", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY), "episodeNum" to TableInfo.Column("episodeNum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "playPositionMs" to TableInfo.Column("playPositionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "durationMs" to TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "createdAt" to TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "updatedAt" to TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlayHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlayHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        // The false flag marks each index as non-unique, matching the plain CREATE INDEX
        // statements. Each entry lists its columns, each with ASC order.
        _indicesPlayHistory.add(TableInfo.Index("index_play_history_viewerKey", false, listOf("viewerKey"), listOf("ASC")))
        _indicesPlayHistory.add(TableInfo.Index("index_play_history_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        _indicesPlayHistory.add(TableInfo.Index("index_play_history_videoId", false, listOf("videoId"), listOf("ASC")))
        val _infoPlayHistory: TableInfo = TableInfo("play_history", _columnsPlayHistory, _foreignKeysPlayHistory, _indicesPlayHistory)
        val _existingPlayHistory: TableInfo = read(connection, "play_history")
        if (!_infoPlayHistory.equals(_existingPlayHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |play_history(com.yy.myuko.shared.data.playhistory.model.PlayHistoryRecordEntity).
              | Expected:
              |""".trimMargin() + _infoPlayHistory + """
              |
              | Found:
              |""".trimMargin() + _existingPlayHistory)
        }
        // viewerKey and videoId are the two key columns; deletedAt is an ordinary column with its
        // own index.
        val _columnsPlayHistoryDeleteTombstone: MutableMap<String, TableInfo.Column> = mutableMapOf("viewerKey" to TableInfo.Column("viewerKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "videoId" to TableInfo.Column("videoId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY), "deletedAt" to TableInfo.Column("deletedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlayHistoryDeleteTombstone: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlayHistoryDeleteTombstone: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPlayHistoryDeleteTombstone.add(TableInfo.Index("index_play_history_delete_tombstone_viewerKey", false, listOf("viewerKey"), listOf("ASC")))
        _indicesPlayHistoryDeleteTombstone.add(TableInfo.Index("index_play_history_delete_tombstone_deletedAt", false, listOf("deletedAt"), listOf("ASC")))
        val _infoPlayHistoryDeleteTombstone: TableInfo = TableInfo("play_history_delete_tombstone", _columnsPlayHistoryDeleteTombstone, _foreignKeysPlayHistoryDeleteTombstone, _indicesPlayHistoryDeleteTombstone)
        val _existingPlayHistoryDeleteTombstone: TableInfo = read(connection, "play_history_delete_tombstone")
        if (!_infoPlayHistoryDeleteTombstone.equals(_existingPlayHistoryDeleteTombstone)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |play_history_delete_tombstone(com.yy.myuko.shared.data.playhistory.model.PlayHistoryTombstoneEntity).
              | Expected:
              |""".trimMargin() + _infoPlayHistoryDeleteTombstone + """
              |
              | Found:
              |""".trimMargin() + _existingPlayHistoryDeleteTombstone)
        }
        // op holds key position 3 and episodeNum position 4. lastError is the only nullable
        // column, so it is the only one flagged false.
        val _columnsPlayHistorySyncOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf("viewerKey" to TableInfo.Column("viewerKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "videoId" to TableInfo.Column("videoId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY), "op" to TableInfo.Column("op", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY), "episodeNum" to TableInfo.Column("episodeNum", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY), "playerCode" to TableInfo.Column("playerCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "episodeName" to TableInfo.Column("episodeName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "playPositionMs" to TableInfo.Column("playPositionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "durationMs" to TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "lastPlayTime" to TableInfo.Column("lastPlayTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "attempts" to TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "nextAttemptAt" to TableInfo.Column("nextAttemptAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "lastError" to TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "createdAt" to TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlayHistorySyncOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlayHistorySyncOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        // The column list must stay in the order viewerKey, nextAttemptAt, with one ASC per
        // column. Reversing it here or in the CREATE INDEX statement alone makes the two
        // descriptions differ.
        _indicesPlayHistorySyncOutbox.add(TableInfo.Index("index_play_history_sync_outbox_viewerKey_nextAttemptAt", false, listOf("viewerKey", "nextAttemptAt"), listOf("ASC", "ASC")))
        _indicesPlayHistorySyncOutbox.add(TableInfo.Index("index_play_history_sync_outbox_viewerKey", false, listOf("viewerKey"), listOf("ASC")))
        val _infoPlayHistorySyncOutbox: TableInfo = TableInfo("play_history_sync_outbox", _columnsPlayHistorySyncOutbox, _foreignKeysPlayHistorySyncOutbox, _indicesPlayHistorySyncOutbox)
        val _existingPlayHistorySyncOutbox: TableInfo = read(connection, "play_history_sync_outbox")
        if (!_infoPlayHistorySyncOutbox.equals(_existingPlayHistorySyncOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |play_history_sync_outbox(com.yy.myuko.shared.data.playhistory.model.PlayHistorySyncOutboxEntity).
              | Expected:
              |""".trimMargin() + _infoPlayHistorySyncOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingPlayHistorySyncOutbox)
        }
        // videoId is key position 1 and episodeNum position 2; the separate videoId index is
        // listed just below.
        val _columnsEpisodeWatchState: MutableMap<String, TableInfo.Column> = mutableMapOf("videoId" to TableInfo.Column("videoId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "episodeNum" to TableInfo.Column("episodeNum", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY), "positionMs" to TableInfo.Column("positionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "durationMs" to TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "updatedAt" to TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpisodeWatchState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEpisodeWatchState: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEpisodeWatchState.add(TableInfo.Index("index_episode_watch_state_videoId", false, listOf("videoId"), listOf("ASC")))
        val _infoEpisodeWatchState: TableInfo = TableInfo("episode_watch_state", _columnsEpisodeWatchState, _foreignKeysEpisodeWatchState, _indicesEpisodeWatchState)
        val _existingEpisodeWatchState: TableInfo = read(connection, "episode_watch_state")
        if (!_infoEpisodeWatchState.equals(_existingEpisodeWatchState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |episode_watch_state(com.yy.myuko.shared.data.playback.model.EpisodeWatchStateEntity).
              | Expected:
              |""".trimMargin() + _infoEpisodeWatchState + """
              |
              | Found:
              |""".trimMargin() + _existingEpisodeWatchState)
        }
        // categoryId and feedType form the two-part key; the remaining columns are all non-null
        // with no default.
        val _columnsHomeFeed: MutableMap<String, TableInfo.Column> = mutableMapOf("categoryId" to TableInfo.Column("categoryId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "feedType" to TableInfo.Column("feedType", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY), "title" to TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "updateTime" to TableInfo.Column("updateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "hasMore" to TableInfo.Column("hasMore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "pageTotal" to TableInfo.Column("pageTotal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "pageCount" to TableInfo.Column("pageCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "updatedAt" to TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHomeFeed: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHomeFeed: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHomeFeed: TableInfo = TableInfo("home_feed", _columnsHomeFeed, _foreignKeysHomeFeed, _indicesHomeFeed)
        val _existingHomeFeed: TableInfo = read(connection, "home_feed")
        if (!_infoHomeFeed.equals(_existingHomeFeed)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |home_feed(com.yy.myuko.shared.data.home.model.HomeFeedEntity).
              | Expected:
              |""".trimMargin() + _infoHomeFeed + """
              |
              | Found:
              |""".trimMargin() + _existingHomeFeed)
        }
        // position is key column 3 after categoryId and feedType, while videoId is 0, matching the
        // CREATE TABLE key.
        val _columnsHomeFeedVideo: MutableMap<String, TableInfo.Column> = mutableMapOf("categoryId" to TableInfo.Column("categoryId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "feedType" to TableInfo.Column("feedType", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY), "position" to TableInfo.Column("position", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY), "videoId" to TableInfo.Column("videoId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "posterUrl" to TableInfo.Column("posterUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "playCount" to TableInfo.Column("playCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "tags" to TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "badgeTagId" to TableInfo.Column("badgeTagId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "badgeTagName" to TableInfo.Column("badgeTagName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "badgeLevelId" to TableInfo.Column("badgeLevelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHomeFeedVideo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHomeFeedVideo: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHomeFeedVideo: TableInfo = TableInfo("home_feed_video", _columnsHomeFeedVideo, _foreignKeysHomeFeedVideo, _indicesHomeFeedVideo)
        val _existingHomeFeedVideo: TableInfo = read(connection, "home_feed_video")
        if (!_infoHomeFeedVideo.equals(_existingHomeFeedVideo)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |home_feed_video(com.yy.myuko.shared.data.home.model.HomeFeedVideoEntity).
              | Expected:
              |""".trimMargin() + _infoHomeFeedVideo + """
              |
              | Found:
              |""".trimMargin() + _existingHomeFeedVideo)
        }
        // categoryId is the only key column, so each category has a single snapshot row.
        val _columnsHomeVideoModulesSnapshot: MutableMap<String, TableInfo.Column> = mutableMapOf("categoryId" to TableInfo.Column("categoryId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "moduleCount" to TableInfo.Column("moduleCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "updatedAt" to TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHomeVideoModulesSnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHomeVideoModulesSnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHomeVideoModulesSnapshot: TableInfo = TableInfo("home_video_modules_snapshot", _columnsHomeVideoModulesSnapshot, _foreignKeysHomeVideoModulesSnapshot, _indicesHomeVideoModulesSnapshot)
        val _existingHomeVideoModulesSnapshot: TableInfo = read(connection, "home_video_modules_snapshot")
        if (!_infoHomeVideoModulesSnapshot.equals(_existingHomeVideoModulesSnapshot)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |home_video_modules_snapshot(com.yy.myuko.shared.data.home.model.HomeVideoModulesSnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoHomeVideoModulesSnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingHomeVideoModulesSnapshot)
        }
        // categoryId and moduleId hold positions 1 and 2, and position is 0. The display flags and
        // counts are non-null INTEGER columns.
        val _columnsHomeVideoModule: MutableMap<String, TableInfo.Column> = mutableMapOf("categoryId" to TableInfo.Column("categoryId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "moduleId" to TableInfo.Column("moduleId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY), "position" to TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "name" to TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "source" to TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "cover" to TableInfo.Column("cover", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "layout" to TableInfo.Column("layout", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "displayCount" to TableInfo.Column("displayCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "displayRows" to TableInfo.Column("displayRows", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "returnLimit" to TableInfo.Column("returnLimit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "builtin" to TableInfo.Column("builtin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "displayTitle" to TableInfo.Column("displayTitle", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "displayEpisode" to TableInfo.Column("displayEpisode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "displayBadge" to TableInfo.Column("displayBadge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "displayRank" to TableInfo.Column("displayRank", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "boardTabsJson" to TableInfo.Column("boardTabsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "videoCount" to TableInfo.Column("videoCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHomeVideoModule: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHomeVideoModule: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHomeVideoModule: TableInfo = TableInfo("home_video_module", _columnsHomeVideoModule, _foreignKeysHomeVideoModule, _indicesHomeVideoModule)
        val _existingHomeVideoModule: TableInfo = read(connection, "home_video_module")
        if (!_infoHomeVideoModule.equals(_existingHomeVideoModule)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |home_video_module(com.yy.myuko.shared.data.home.model.HomeVideoModuleEntity).
              | Expected:
              |""".trimMargin() + _infoHomeVideoModule + """
              |
              | Found:
              |""".trimMargin() + _existingHomeVideoModule)
        }
        // The three-part key mirrors home_feed_video, with moduleId at position 2.
        val _columnsHomeVideoModuleVideo: MutableMap<String, TableInfo.Column> = mutableMapOf("categoryId" to TableInfo.Column("categoryId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "moduleId" to TableInfo.Column("moduleId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY), "position" to TableInfo.Column("position", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY), "videoId" to TableInfo.Column("videoId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "posterUrl" to TableInfo.Column("posterUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "playCount" to TableInfo.Column("playCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "tags" to TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "badgeTagId" to TableInfo.Column("badgeTagId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "badgeTagName" to TableInfo.Column("badgeTagName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "badgeLevelId" to TableInfo.Column("badgeLevelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHomeVideoModuleVideo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHomeVideoModuleVideo: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHomeVideoModuleVideo: TableInfo = TableInfo("home_video_module_video", _columnsHomeVideoModuleVideo, _foreignKeysHomeVideoModuleVideo, _indicesHomeVideoModuleVideo)
        val _existingHomeVideoModuleVideo: TableInfo = read(connection, "home_video_module_video")
        if (!_infoHomeVideoModuleVideo.equals(_existingHomeVideoModuleVideo)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |home_video_module_video(com.yy.myuko.shared.data.home.model.HomeVideoModuleVideoEntity).
              | Expected:
              |""".trimMargin() + _infoHomeVideoModuleVideo + """
              |
              | Found:
              |""".trimMargin() + _existingHomeVideoModuleVideo)
        }
        // downloadProtected is the only column whose expected default is given, as the text "0" to
        // match DEFAULT 0. The other columns pass null for the default, matching their lack of a
        // DEFAULT clause.
        val _columnsDanmakuSnapshot: MutableMap<String, TableInfo.Column> = mutableMapOf("videoId" to TableInfo.Column("videoId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "playerCode" to TableInfo.Column("playerCode", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY), "episodeNum" to TableInfo.Column("episodeNum", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY), "payload" to TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "updatedAt" to TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "downloadProtected" to TableInfo.Column("downloadProtected", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDanmakuSnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDanmakuSnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        // The single non-unique videoId index, matching index_danmaku_snapshot_videoId in
        // createAllTables.
        _indicesDanmakuSnapshot.add(TableInfo.Index("index_danmaku_snapshot_videoId", false, listOf("videoId"), listOf("ASC")))
        val _infoDanmakuSnapshot: TableInfo = TableInfo("danmaku_snapshot", _columnsDanmakuSnapshot, _foreignKeysDanmakuSnapshot, _indicesDanmakuSnapshot)
        val _existingDanmakuSnapshot: TableInfo = read(connection, "danmaku_snapshot")
        if (!_infoDanmakuSnapshot.equals(_existingDanmakuSnapshot)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |danmaku_snapshot(com.yy.myuko.shared.data.danmaku.model.DanmakuSnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoDanmakuSnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingDanmakuSnapshot)
        }
        // categoryId and orderIndex form the key at positions 1 and 2; the other twelve columns
        // are all non-null.
        val _columnsHomeBanner: MutableMap<String, TableInfo.Column> = mutableMapOf("categoryId" to TableInfo.Column("categoryId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "orderIndex" to TableInfo.Column("orderIndex", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY), "bannerId" to TableInfo.Column("bannerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "title" to TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "imageUrl" to TableInfo.Column("imageUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "linkType" to TableInfo.Column("linkType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "linkId" to TableInfo.Column("linkId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "linkUrl" to TableInfo.Column("linkUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "slotPosition" to TableInfo.Column("slotPosition", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "sortOrder" to TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "status" to TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "startTime" to TableInfo.Column("startTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "endTime" to TableInfo.Column("endTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "updatedAt" to TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHomeBanner: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHomeBanner: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHomeBanner: TableInfo = TableInfo("home_banner", _columnsHomeBanner, _foreignKeysHomeBanner, _indicesHomeBanner)
        val _existingHomeBanner: TableInfo = read(connection, "home_banner")
        if (!_infoHomeBanner.equals(_existingHomeBanner)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |home_banner(com.yy.myuko.shared.data.banner.model.BannerCacheEntity).
              | Expected:
              |""".trimMargin() + _infoHomeBanner + """
              |
              | Found:
              |""".trimMargin() + _existingHomeBanner)
        }
        // Reached only after all fourteen tables have matched; a success result carries no
        // message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // A new delegate object is returned on each call; it has no state of its own beyond the values
    // given to its constructor.
    return _openDelegate
  }

  /**
   * Watches the fourteen data tables named below. A table left out of this list would have its
   * writes go unseen by anything observing it.
   */
  public override fun createInvalidationTracker(): InvalidationTracker {
    // Left empty because no FTS shadow tables are declared in this schema.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Left empty because no database views are declared in this schema.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The names here must match the table names used in createAllTables exactly, or changes to
    // that table are not reported.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "video_detail", "video_play_source", "video_episode", "play_history", "play_history_delete_tombstone", "play_history_sync_outbox", "episode_watch_state", "home_feed", "home_feed_video", "home_video_modules_snapshot", "home_video_module", "home_video_module_video", "danmaku_snapshot", "home_banner")
  }


  /**
   * Maps each DAO interface to the type converter classes its implementation declares it needs, so
   * the database can check that those converters are present when it is built. Seven entries are
   * added, one for each DAO getter below.
   */
  public override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // MediaLibraryDao_Impl exposes its list as a property, while the others expose a
    // getRequiredConverters function. All are read from the implementation class, so no DAO
    // instance is created here.
    _typeConvertersMap.put(MediaLibraryDao::class, MediaLibraryDao_Impl.requiredConverters)
    _typeConvertersMap.put(PlayHistoryRecordDao::class, PlayHistoryRecordDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlayHistorySyncOutboxDao::class, PlayHistorySyncOutboxDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EpisodeWatchStateDao::class, EpisodeWatchStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HomeCacheDao::class, HomeCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DanmakuSnapshotDao::class, DanmakuSnapshotDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BannerCacheDao::class, BannerCacheDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so this database requires no auto-migration spec classes.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class contributes no automatic migrations.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same instance on every call once the lazy value has been built.
   */
  public override fun getMediaLibraryDao(): MediaLibraryDao = _mediaLibraryDao.value

  /**
   * Returns the single lazily built play history record DAO.
   */
  public override fun getPlayHistoryRecordDao(): PlayHistoryRecordDao = _playHistoryRecordDao.value

  /**
   * Returns the single lazily built sync outbox DAO.
   */
  public override fun getPlayHistorySyncOutboxDao(): PlayHistorySyncOutboxDao = _playHistorySyncOutboxDao.value

  /**
   * Returns the single lazily built episode watch state DAO.
   */
  public override fun getEpisodeWatchStateDao(): EpisodeWatchStateDao = _episodeWatchStateDao.value

  /**
   * Returns the single lazily built home cache DAO.
   */
  public override fun getHomeCacheDao(): HomeCacheDao = _homeCacheDao.value

  /**
   * Returns the single lazily built danmaku snapshot DAO.
   */
  public override fun getDanmakuSnapshotDao(): DanmakuSnapshotDao = _danmakuSnapshotDao.value

  /**
   * Returns the single lazily built banner cache DAO.
   */
  public override fun getBannerCacheDao(): BannerCacheDao = _bannerCacheDao.value
}
