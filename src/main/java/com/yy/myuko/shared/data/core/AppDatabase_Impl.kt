/*
 * Implements AppDatabase on Room's SQLite connection API. It hands out lazily built DAOs and
 * supplies the open delegate that creates, drops and validates the tables AppEntity, auth_info,
 * play_history and play_history_delete_tombstone. Room runs createAllTables for a new database and
 * onPreMigrate before migrations. onValidateSchema then compares each expected TableInfo with what
 * is read back from the connection. The same four table names appear in the create, drop, validate
 * and invalidation-tracker code, so a schema change means editing all of them together with the
 * version and hashes passed to RoomOpenDelegate.
 */
package com.yy.myuko.shared.data.core

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import com.yy.myuko.shared.data.auth.local.AuthInfoDao
import com.yy.myuko.shared.data.auth.local.AuthInfoDao_Impl
import com.yy.myuko.shared.data.playhistory.local.PlayHistoryDao
import com.yy.myuko.shared.data.playhistory.local.PlayHistoryDao_Impl
import kotlin.reflect.KClass

/**
 * These suppressions cover the whole class, so code added here also gets no unchecked-cast or
 * deprecation warnings.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first access through lazy. Kotlin's default lazy mode synchronizes
   * initialization, so concurrent callers share one instance per database object.
   */
  private val _appDao: Lazy<AppDao> = lazy {
    AppDao_Impl(this)
  }

  private val _authInfoDao: Lazy<AuthInfoDao> = lazy {
    AuthInfoDao_Impl(this)
  }

  private val _playHistoryDao: Lazy<PlayHistoryDao> = lazy {
    PlayHistoryDao_Impl(this)
  }

  /**
   * Room asks for this delegate when opening the database. All table-level SQL and the schema
   * check live in this delegate, while the enclosing class only wires DAOs, the tracker and
   * converters.
   */
  public override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is schema version 2. The two strings are the identity hashes Room
    // compares with the hash stored in room_master_table when the database is opened.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "039de7df70146b8d55e131ecce9293d4", "a4d204f423d83a6cf1e0dd738203873b") {
      // Every statement uses IF NOT EXISTS, so tables that already exist are left untouched
      // instead of causing an error. An existing table with a different shape is then caught only
      // by onValidateSchema.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `AppEntity` (`id` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `auth_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `email` TEXT NOT NULL, `nickname` TEXT NOT NULL, `password` TEXT NOT NULL)")
        // The key spans viewerKey, videoId, playerCode and episodeName. One viewer can hold
        // separate rows for different episodes or players of the same video, but two rows with all
        // four values equal conflict.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `play_history` (`viewerKey` TEXT NOT NULL, `videoId` TEXT NOT NULL, `videoTitle` TEXT NOT NULL, `playerCode` TEXT NOT NULL, `episodeName` TEXT NOT NULL, `episodeNum` INTEGER NOT NULL, `playPositionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `coverUrl` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`viewerKey`, `videoId`, `playerCode`, `episodeName`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_play_history_viewerKey` ON `play_history` (`viewerKey`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_play_history_updatedAt` ON `play_history` (`updatedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_play_history_videoId` ON `play_history` (`videoId`)")
        // The tombstone key has only viewerKey and videoId, so at most one deletedAt is kept per
        // viewer and video, however many episode or player rows play_history held for it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `play_history_delete_tombstone` (`viewerKey` TEXT NOT NULL, `videoId` TEXT NOT NULL, `deletedAt` INTEGER NOT NULL, PRIMARY KEY(`viewerKey`, `videoId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_play_history_delete_tombstone_viewerKey` ON `play_history_delete_tombstone` (`viewerKey`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_play_history_delete_tombstone_deletedAt` ON `play_history_delete_tombstone` (`deletedAt`)")
        // room_master_table keeps the identity hash in a single fixed-id row. INSERT OR REPLACE
        // overwrites any earlier hash, so later opens compare against this schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '039de7df70146b8d55e131ecce9293d4')")
      }

      // Only the four entity tables are dropped. room_master_table stays and is overwritten when
      // createAllTables runs again.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `AppEntity`")
        connection.execSQL("DROP TABLE IF EXISTS `auth_info`")
        connection.execSQL("DROP TABLE IF EXISTS `play_history`")
        connection.execSQL("DROP TABLE IF EXISTS `play_history_delete_tombstone`")
      }

      // Initializing the tracker on every open lets observers of the tables listed in
      // createInvalidationTracker hear about writes made through this connection.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Nothing is seeded after creation, so every table starts empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // dropFtsSyncTriggers runs before any migration step. There is no follow-up work in
      // onPostMigrate.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Validation returns false at the first table whose expected TableInfo differs from the
      // stored one, with an Expected/Found message, and later tables are not checked. Column
      // arguments are name, type, not-null, primary-key position (0 means not in the key), default
      // value and origin.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsAppEntity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Position 1 marks id as the sole primary-key column, matching PRIMARY KEY(`id`) above.
        _columnsAppEntity.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppEntity: TableInfo = TableInfo("AppEntity", _columnsAppEntity,
            _foreignKeysAppEntity, _indicesAppEntity)
        val _existingAppEntity: TableInfo = read(connection, "AppEntity")
        // TableInfo equality compares columns, foreign keys and indices, so a changed type,
        // nullability, key position, default or index makes this branch return.
        if (!_infoAppEntity.equals(_existingAppEntity)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |AppEntity(com.yy.myuko.shared.data.core.AppEntity).
              | Expected:
              |""".trimMargin() + _infoAppEntity + """
              |
              | Found:
              |""".trimMargin() + _existingAppEntity)
        }
        val _columnsAuthInfo: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // auth_info's id is key position 1. The other three columns use 0 and must all be NOT NULL
        // TEXT.
        _columnsAuthInfo.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthInfo.put("email", TableInfo.Column("email", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthInfo.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthInfo.put("password", TableInfo.Column("password", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAuthInfo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAuthInfo: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAuthInfo: TableInfo = TableInfo("auth_info", _columnsAuthInfo,
            _foreignKeysAuthInfo, _indicesAuthInfo)
        val _existingAuthInfo: TableInfo = read(connection, "auth_info")
        if (!_infoAuthInfo.equals(_existingAuthInfo)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |auth_info(com.yy.myuko.shared.data.auth.model.AuthInfoEntity).
              | Expected:
              |""".trimMargin() + _infoAuthInfo + """
              |
              | Found:
              |""".trimMargin() + _existingAuthInfo)
        }
        // Key positions must follow the PRIMARY KEY clause order in the CREATE statement:
        // viewerKey is 1, videoId 2, playerCode 3 and episodeName 4. Every other column uses 0.
        val _columnsPlayHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlayHistory.put("viewerKey", TableInfo.Column("viewerKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("videoId", TableInfo.Column("videoId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("videoTitle", TableInfo.Column("videoTitle", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("playerCode", TableInfo.Column("playerCode", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("episodeName", TableInfo.Column("episodeName", "TEXT", true, 4,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("episodeNum", TableInfo.Column("episodeNum", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("playPositionMs", TableInfo.Column("playPositionMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The default is the SQL literal '' held in a Kotlin string, matching DEFAULT '' in the
        // CREATE statement. Both places must change together.
        _columnsPlayHistory.put("coverUrl", TableInfo.Column("coverUrl", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlayHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlayHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        // Each index is non-unique (false) over one ascending column, mirroring the three CREATE
        // INDEX statements. An index name must match in both places.
        _indicesPlayHistory.add(TableInfo.Index("index_play_history_viewerKey", false,
            listOf("viewerKey"), listOf("ASC")))
        _indicesPlayHistory.add(TableInfo.Index("index_play_history_updatedAt", false,
            listOf("updatedAt"), listOf("ASC")))
        _indicesPlayHistory.add(TableInfo.Index("index_play_history_videoId", false,
            listOf("videoId"), listOf("ASC")))
        val _infoPlayHistory: TableInfo = TableInfo("play_history", _columnsPlayHistory,
            _foreignKeysPlayHistory, _indicesPlayHistory)
        val _existingPlayHistory: TableInfo = read(connection, "play_history")
        if (!_infoPlayHistory.equals(_existingPlayHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |play_history(com.yy.myuko.shared.data.playhistory.model.PlayHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoPlayHistory + """
              |
              | Found:
              |""".trimMargin() + _existingPlayHistory)
        }
        // The tombstone key positions are viewerKey 1 and videoId 2, the same order as its PRIMARY
        // KEY clause, and deletedAt is 0.
        val _columnsPlayHistoryDeleteTombstone: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlayHistoryDeleteTombstone.put("viewerKey", TableInfo.Column("viewerKey", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistoryDeleteTombstone.put("videoId", TableInfo.Column("videoId", "TEXT", true,
            2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistoryDeleteTombstone.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlayHistoryDeleteTombstone: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlayHistoryDeleteTombstone: MutableSet<TableInfo.Index> = mutableSetOf()
        // These two indices must match the tombstone CREATE INDEX statements by name, uniqueness,
        // column and order.
        _indicesPlayHistoryDeleteTombstone.add(TableInfo.Index(
            "index_play_history_delete_tombstone_viewerKey", false, listOf("viewerKey"),
            listOf("ASC")))
        _indicesPlayHistoryDeleteTombstone.add(TableInfo.Index(
            "index_play_history_delete_tombstone_deletedAt", false, listOf("deletedAt"),
            listOf("ASC")))
        val _infoPlayHistoryDeleteTombstone: TableInfo = TableInfo("play_history_delete_tombstone",
            _columnsPlayHistoryDeleteTombstone, _foreignKeysPlayHistoryDeleteTombstone,
            _indicesPlayHistoryDeleteTombstone)
        val _existingPlayHistoryDeleteTombstone: TableInfo = read(connection,
            "play_history_delete_tombstone")
        if (!_infoPlayHistoryDeleteTombstone.equals(_existingPlayHistoryDeleteTombstone)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |play_history_delete_tombstone(com.yy.myuko.shared.data.playhistory.model.PlayHistoryDeleteTombstoneEntity).
              | Expected:
              |""".trimMargin() + _infoPlayHistoryDeleteTombstone + """
              |
              | Found:
              |""".trimMargin() + _existingPlayHistoryDeleteTombstone)
        }
        // This is reached only when all four tables matched their expected shape.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow or view tables, so both maps stay empty. Writes to the four named tables
   * are what notify observers.
   */
  public override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "AppEntity", "auth_info",
        "play_history", "play_history_delete_tombstone")
  }


  /**
   * No auto-migrations are declared, so this returns an empty list, and upgrading an older
   * database relies on migrations given to the database builder.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val autoMigrations: MutableList<Migration> = mutableListOf()
    return autoMigrations
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so Room can check
   * that those converters were supplied.
   */
  public override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AppDao::class, AppDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AuthInfoDao::class, AuthInfoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlayHistoryDao::class, PlayHistoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty, matching the empty list from createAutoMigrations.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Both getters read the lazy field, so a DAO is built on the first call and the same instance is
   * returned afterwards.
   */
  public override fun getAuthInfoDao(): AuthInfoDao = _authInfoDao.value

  public override fun getPlayHistoryDao(): PlayHistoryDao = _playHistoryDao.value
}
