/*
 * Writes a version-1 app database by hand with the bundled driver, then opens it through Room so
 * the registered migrations bring it to the current schema. The test reads back through the
 * play-history DAO to show that the old row survives and that the new column and table exist. The
 * temp directory is removed after the test.
 */
package com.yy.myuko.shared.data.core

import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class AppDatabaseMigrationTest {
    private val dir = File.createTempFile("appdb", "").apply { delete(); mkdirs() }
    private val path = File(dir, "app.db").path

    @After
    fun clean() {
        dir.deleteRecursively()
    }

    @Test
    fun version1HistoryKeepsItsRowsAndGainsCoverAndTombstones() = runBlocking {
        // A version-1 file: play history without the cover column and no tombstone table.
        BundledSQLiteDriver().open(path).apply {
            execSQL("CREATE TABLE `AppEntity` (`id` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            execSQL("CREATE TABLE `auth_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `email` TEXT NOT NULL, `nickname` TEXT NOT NULL, `password` TEXT NOT NULL)")
            // The version-1 play_history layout has no coverUrl column, so the migration has to
            // add one.
            execSQL("CREATE TABLE `play_history` (`viewerKey` TEXT NOT NULL, `videoId` TEXT NOT NULL, `videoTitle` TEXT NOT NULL, `playerCode` TEXT NOT NULL, `episodeName` TEXT NOT NULL, `episodeNum` INTEGER NOT NULL, `playPositionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`viewerKey`, `videoId`, `playerCode`, `episodeName`))")
            execSQL("CREATE INDEX `index_play_history_viewerKey` ON `play_history` (`viewerKey`)")
            execSQL("CREATE INDEX `index_play_history_updatedAt` ON `play_history` (`updatedAt`)")
            execSQL("CREATE INDEX `index_play_history_videoId` ON `play_history` (`videoId`)")
            // One row whose values follow the column order above: viewer u1, video v1, player p,
            // episode E1.
            execSQL("INSERT INTO play_history VALUES ('u1', 'v1', 'Title', 'p', 'E1', 1, 10, 100, 1, 2)")
            // Room reads user_version as the file's schema version when it chooses which
            // migrations to run.
            execSQL("PRAGMA user_version = 1")
            // The raw connection is closed before Room opens the same file.
            close()
        }
        val db = Room.databaseBuilder<AppDatabase>(path) { AppDatabaseConstructor().initialize() }
            .setDriver(BundledSQLiteDriver())
            .addMigrations(MIGRATION_1_2, MIGRATION_3_4)
            .build()
        try {
            val dao = db.getPlayHistoryDao()
            val row = dao.listAllRows().single()
            // The migrated row keeps its video id and gets an empty coverUrl.
            assertEquals("v1" to "", row.videoId to row.coverUrl)
            // The tombstone table exists after migration and starts empty.
            assertEquals(emptyList<Any>(), dao.listAllTombstoneRows())
        } finally {
            db.close()
        }
    }
}
