/*
 * Defines the Room database for video downloads and media snapshot exports. When Room opens the
 * database, it calls createOpenDelegate. On a new file the delegate creates four tables and
 * records the schema identity hash. On each open it checks the existing tables against the
 * expected layout, turns foreign keys on and starts change tracking. Each of the two DAO objects
 * is built lazily on first request. Both receive this database instance, so their queries go
 * through it and are seen by the same invalidation tracker.
 */
package com.yy.myuko.business.videodownload.persistence

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class VideoDownloadDatabase_Impl : VideoDownloadDatabase() {
  /**
   * The default lazy delegate is synchronized, so concurrent first calls to getVideoDownloadDao
   * still share one instance. Passing this ties the DAO's queries to this database's connections.
   */
  private val _videoDownloadDao: Lazy<VideoDownloadDao> = lazy {
    VideoDownloadDao_Impl(this)
  }

  /**
   * Built the same way as the download DAO and reused after the first request.
   */
  private val _videoCacheLookup: Lazy<VideoCacheLookup> = lazy {
    VideoCacheLookup_Impl(this)
  }

  /**
   * The version (7) and the first hash go to Room. The first hash is also the identity hash that
   * createAllTables writes into room_master_table, so a stored hash that differs marks a different
   * schema. Change these only together with the CREATE statements and the expected TableInfo
   * values below.
   */
  public override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7, "3c7c70dfece1c73b743113a3928ef5c0", "830641941707f275d3c6fbdf3453c7af") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // vid is supplied by the caller and is not generated. localOnly defaults to 0, so an
        // insert that leaves it out stores 0. coverLocalPath and legacyVid may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_task` (`vid` INTEGER NOT NULL, `coverUrl` TEXT NOT NULL, `coverLocalPath` TEXT, `createdAt` INTEGER NOT NULL, `lastAccessedAt` INTEGER NOT NULL, `totalSizeBytes` INTEGER NOT NULL, `legacyVid` INTEGER, `localOnly` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`vid`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_part` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `vid` INTEGER NOT NULL, `playerCode` TEXT NOT NULL, `sourceUrl` TEXT NOT NULL, `localPath` TEXT NOT NULL, `protocolType` TEXT, `mediaFileExt` TEXT, `status` TEXT NOT NULL, `progress` REAL NOT NULL, `downloadedBytes` INTEGER NOT NULL, `totalBytes` INTEGER NOT NULL, `hlsSegmentIndex` INTEGER NOT NULL, `hlsSegmentCount` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `errorMessage` TEXT, `updatedAt` INTEGER NOT NULL, `quality` TEXT NOT NULL, `episodeNum` INTEGER NOT NULL, `headersJson` TEXT, `sourceFingerprint` TEXT, `qualityLabel` TEXT, FOREIGN KEY(`vid`) REFERENCES `video_task`(`vid`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Supports lookups of parts by task and the cascade delete from video_task.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_video_part_vid` ON `video_part` (`vid`)")
        // At most one part may exist for a given vid, episodeNum, quality and playerCode. For
        // example, a second row with vid 5, episode 2, quality and player code equal to an
        // existing row breaks the unique constraint.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_video_part_vid_episodeNum_quality_playerCode` ON `video_part` (`vid`, `episodeNum`, `quality`, `playerCode`)")
        // Has no foreign key to video_task, so export rows stay when a download task is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_snapshot_export_task` (`vid` INTEGER NOT NULL, `videoName` TEXT NOT NULL, `defaultAspectRatio` TEXT, PRIMARY KEY(`vid`))")
        // The key spans three columns, so one vid can hold many parts as long as each player code
        // and episode pair differs.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_snapshot_export_part` (`vid` INTEGER NOT NULL, `playerCode` TEXT NOT NULL, `episodeNum` INTEGER NOT NULL, `playerName` TEXT NOT NULL, `episodeName` TEXT NOT NULL, PRIMARY KEY(`vid`, `playerCode`, `episodeNum`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps a single hash row however often this runs.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3c7c70dfece1c73b743113a3928ef5c0')")
      }

      // Drops only the four entity tables and leaves room_master_table in place. Room uses this
      // when it rebuilds the schema destructively.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `video_task`")
        connection.execSQL("DROP TABLE IF EXISTS `video_part`")
        connection.execSQL("DROP TABLE IF EXISTS `media_snapshot_export_task`")
        connection.execSQL("DROP TABLE IF EXISTS `media_snapshot_export_part`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite keeps this setting per connection and turns it off by default, so it must run on
        // every open. Without it, deleting a video_task leaves its video_part rows behind.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Starts change tracking for the tables named in createInvalidationTracker.
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration steps.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit = dropFtsSyncTriggers(connection)

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the four tables in order. Each expected TableInfo is compared with the one read
      // from the live database. The first mismatch stops the check and returns false, with a
      // message showing the entity class and both layouts. Later tables are not checked after a
      // mismatch.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Each column entry gives its type, whether it is NOT NULL, its position in the primary
        // key (0 means not part of it) and its default. localOnly's "0" must match DEFAULT 0 in
        // the CREATE statement, or validation fails.
        val _columnsVideoTask: MutableMap<String, TableInfo.Column> = mutableMapOf("vid" to TableInfo.Column("vid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "coverUrl" to TableInfo.Column("coverUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "coverLocalPath" to TableInfo.Column("coverLocalPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "createdAt" to TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "lastAccessedAt" to TableInfo.Column("lastAccessedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "totalSizeBytes" to TableInfo.Column("totalSizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "legacyVid" to TableInfo.Column("legacyVid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "localOnly" to TableInfo.Column("localOnly", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideoTask: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoTask: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideoTask: TableInfo = TableInfo("video_task", _columnsVideoTask, _foreignKeysVideoTask, _indicesVideoTask)
        val _existingVideoTask: TableInfo = read(connection, "video_task")
        // Equality covers columns, foreign keys and indices. Any change to an entity therefore
        // needs a matching change to the CREATE statement and to these values.
        if (!_infoVideoTask.equals(_existingVideoTask)) {
          return RoomOpenDelegate.ValidationResult(false, "video_task(com.yy.myuko.business.videodownload.persistence.VideoTaskEntity).\n Expected:\n" + _infoVideoTask + "\n Found:\n" + _existingVideoTask)
        }
        val _columnsVideoPart: MutableMap<String, TableInfo.Column> = mutableMapOf("id" to TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "vid" to TableInfo.Column("vid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "playerCode" to TableInfo.Column("playerCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "sourceUrl" to TableInfo.Column("sourceUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "localPath" to TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "protocolType" to TableInfo.Column("protocolType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "mediaFileExt" to TableInfo.Column("mediaFileExt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "status" to TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "progress" to TableInfo.Column("progress", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "downloadedBytes" to TableInfo.Column("downloadedBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "totalBytes" to TableInfo.Column("totalBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "hlsSegmentIndex" to TableInfo.Column("hlsSegmentIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "hlsSegmentCount" to TableInfo.Column("hlsSegmentCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "retryCount" to TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "errorMessage" to TableInfo.Column("errorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "updatedAt" to TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "quality" to TableInfo.Column("quality", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "episodeNum" to TableInfo.Column("episodeNum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "headersJson" to TableInfo.Column("headersJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "sourceFingerprint" to TableInfo.Column("sourceFingerprint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "qualityLabel" to TableInfo.Column("qualityLabel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Arguments are the parent table, the delete action (CASCADE), the update action (NO
        // ACTION), the child columns and the parent columns. All must match the FOREIGN KEY clause
        // of video_part.
        val _foreignKeysVideoPart: MutableSet<TableInfo.ForeignKey> = mutableSetOf(TableInfo.ForeignKey("video_task", "CASCADE", "NO ACTION", listOf("vid"), listOf("vid")))
        // Each index is listed with its uniqueness flag and one ASC per column. The composite
        // index must keep the column order vid, episodeNum, quality, playerCode.
        val _indicesVideoPart: MutableSet<TableInfo.Index> = mutableSetOf(TableInfo.Index("index_video_part_vid", false, listOf("vid"), listOf("ASC")), TableInfo.Index("index_video_part_vid_episodeNum_quality_playerCode", true, listOf("vid", "episodeNum", "quality", "playerCode"), listOf("ASC", "ASC", "ASC", "ASC")))
        val _infoVideoPart: TableInfo = TableInfo("video_part", _columnsVideoPart, _foreignKeysVideoPart, _indicesVideoPart)
        val _existingVideoPart: TableInfo = read(connection, "video_part")
        if (!_infoVideoPart.equals(_existingVideoPart)) {
          return RoomOpenDelegate.ValidationResult(false, "video_part(com.yy.myuko.business.videodownload.persistence.VideoPartEntity).\n Expected:\n" + _infoVideoPart + "\n Found:\n" + _existingVideoPart)
        }
        val _columnsMediaSnapshotExportTask: MutableMap<String, TableInfo.Column> = mutableMapOf("vid" to TableInfo.Column("vid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "videoName" to TableInfo.Column("videoName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "defaultAspectRatio" to TableInfo.Column("defaultAspectRatio", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaSnapshotExportTask: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMediaSnapshotExportTask: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMediaSnapshotExportTask: TableInfo = TableInfo("media_snapshot_export_task", _columnsMediaSnapshotExportTask, _foreignKeysMediaSnapshotExportTask, _indicesMediaSnapshotExportTask)
        val _existingMediaSnapshotExportTask: TableInfo = read(connection, "media_snapshot_export_task")
        if (!_infoMediaSnapshotExportTask.equals(_existingMediaSnapshotExportTask)) {
          return RoomOpenDelegate.ValidationResult(false, "media_snapshot_export_task(com.yy.myuko.business.videodownload.persistence.MediaSnapshotExportTaskEntity).\n Expected:\n" + _infoMediaSnapshotExportTask + "\n Found:\n" + _existingMediaSnapshotExportTask)
        }
        // Primary key positions 1, 2 and 3 follow PRIMARY KEY(vid, playerCode, episodeNum).
        // Reordering that key without changing these positions fails validation.
        val _columnsMediaSnapshotExportPart: MutableMap<String, TableInfo.Column> = mutableMapOf("vid" to TableInfo.Column("vid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "playerCode" to TableInfo.Column("playerCode", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY), "episodeNum" to TableInfo.Column("episodeNum", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY), "playerName" to TableInfo.Column("playerName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "episodeName" to TableInfo.Column("episodeName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaSnapshotExportPart: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMediaSnapshotExportPart: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMediaSnapshotExportPart: TableInfo = TableInfo("media_snapshot_export_part", _columnsMediaSnapshotExportPart, _foreignKeysMediaSnapshotExportPart, _indicesMediaSnapshotExportPart)
        val _existingMediaSnapshotExportPart: TableInfo = read(connection, "media_snapshot_export_part")
        if (!_infoMediaSnapshotExportPart.equals(_existingMediaSnapshotExportPart)) {
          return RoomOpenDelegate.ValidationResult(false, "media_snapshot_export_part(com.yy.myuko.business.videodownload.persistence.MediaSnapshotExportPartEntity).\n Expected:\n" + _infoMediaSnapshotExportPart + "\n Found:\n" + _existingMediaSnapshotExportPart)
        }
        // Reached only when all four tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views are mapped, so writes to the four listed tables are the only ones
   * that trigger invalidation. Observed queries on these tables rerun after such writes.
   */
  public override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "video_task", "video_part", "media_snapshot_export_task", "media_snapshot_export_part")
  }

  /**
   * Maps each DAO type to the converter classes its implementation declares, so Room can supply
   * them when it builds the DAO.
   */
  public override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(VideoDownloadDao::class, VideoDownloadDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VideoCacheLookup::class, VideoCacheLookup_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty, so no auto-migration specs are needed.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no migrations, so any upgrade to version 7 must come from migrations added when the
   * database is built.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call builds the DAO, and every later call returns that same object.
   */
  public override fun getVideoDownloadDao(): VideoDownloadDao = _videoDownloadDao.value

  /**
   * Returns the single lazily built lookup instance.
   */
  public override fun getVideoCacheLookup(): VideoCacheLookup = _videoCacheLookup.value
}
