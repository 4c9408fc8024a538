/*
 * Holds Room migrations for the app database. Both create the play history delete tombstone table
 * through one shared helper, so the two paths produce the same table and indexes.
 */
package com.yy.myuko.shared.data.core

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * 1 → 2：播放历史加封面列（默认 ''），并建删除墓碑表及其索引（与 [AppDatabase_Impl] 建表语句一致）。
 */
val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        // SQLite rejects ADD COLUMN with NOT NULL unless there is a non-null default, so existing
        // rows get '' as their cover URL.
        connection.execSQL("ALTER TABLE `play_history` ADD COLUMN `coverUrl` TEXT NOT NULL DEFAULT ''")
        createDeleteTombstone(connection)
    }
}

/**
 * 3 → 4：补建播放历史删除墓碑表及其索引（已存在则不动）。
 */
val MIGRATION_3_4: Migration = object : Migration(3, 4) {
    override fun migrate(connection: SQLiteConnection) {
        // Every statement in the helper uses IF NOT EXISTS, so a database that already has the
        // table and indexes passes through unchanged.
        createDeleteTombstone(connection)
    }
}

private fun createDeleteTombstone(connection: SQLiteConnection) {
    // The composite primary key allows one tombstone per viewerKey and videoId pair; a second row
    // for the same pair conflicts with the first.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `play_history_delete_tombstone` (`viewerKey` TEXT NOT NULL, `videoId` TEXT NOT NULL, `deletedAt` INTEGER NOT NULL, PRIMARY KEY(`viewerKey`, `videoId`))")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_play_history_delete_tombstone_viewerKey` ON `play_history_delete_tombstone` (`viewerKey`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_play_history_delete_tombstone_deletedAt` ON `play_history_delete_tombstone` (`deletedAt`)")
}
