/*
 * Under Robolectric, boots Koin with the application Context declared, an empty migration list for
 * VideoDownloadDatabase under its qualifier, and roomAutoConfiguration. It then fetches the
 * RoomDatabase from the Room scope named by the database class's qualified name. The test checks
 * the concrete type, that the extension and top-level scope lookups return the same instance, and
 * that the database file's parent directory exists.
 */
package com.yy.myuko.component.room

import android.content.Context
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDatabase
import com.yy.myuko.component.koin.KoinBoot
import com.yy.myuko.component.koin.KoinBootDSL
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoomAutoConfigurationRobolectricTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun eachDatabaseGetsOneInstanceInItsOwnScopeFromTheAppsDatabaseFile() {
        val context: Context = RuntimeEnvironment.getApplication()
        val boot = KoinBoot()
        val dsl = KoinBootDSL(boot)
        // The Context is declared directly on the Koin instance so the auto-configuration can
        // resolve it when it builds the database.
        dsl.appDeclaration { koin.declare(context) }
        dsl.modules(module {
            // The migrations are looked up under roomMigrationsQualifier for the database class;
            // an empty list supplies none.
            single<List<Migration>>(roomMigrationsQualifier(VideoDownloadDatabase::class)) { emptyList() }
        })
        dsl.autoConfigurations(roomAutoConfiguration)
        val koin = boot.run(dsl.appDeclaration).koin
        // The class's qualified name is the scope id used by both lookups below.
        val name = VideoDownloadDatabase::class.qualifiedName!!

        val database = koin.getOrCreateRoomScope(name).get<RoomDatabase>()

        assertTrue(database is VideoDownloadDatabase)
        // A second lookup by the same scope id through the top-level function returns the same
        // instance.
        assertSame(database, getOrCreateRoomScope(koin, name).get<RoomDatabase>())
        database.close()
        // The database file is named after the simple class name plus ".db"; only its parent
        // directory is checked.
        assertTrue(context.getDatabasePath("VideoDownloadDatabase.db").parentFile!!.isDirectory)
    }
}
