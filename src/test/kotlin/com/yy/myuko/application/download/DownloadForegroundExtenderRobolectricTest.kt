/*
 * Boots a Koin graph through KoinBoot with a Context, a LifecycleOwner and the DAO of an in-memory
 * Room database, then runs DownloadForegroundExtender on it. The test then stores a task with one
 * DOWNLOADING part. It polls the shadow application for started services: none while the owner is
 * CREATED, and DownloadForegroundService once the owner reaches STARTED. Koin and the database are
 * both released after each test.
 */
package com.yy.myuko.application.download

import android.app.Application
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDatabase
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDatabase_Impl
import com.yy.myuko.business.videodownload.persistence.VideoPartEntity
import com.yy.myuko.business.videodownload.persistence.VideoTaskEntity
import com.yy.myuko.component.koin.KoinBoot
import com.yy.myuko.component.koin.KoinBootDSL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadForegroundExtenderRobolectricTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The database lives in memory only, built from its generated implementation with the bundled
     * SQLite driver. The same instance backs the DAO given to Koin and the one the test writes
     * through.
     */
    private val db = Room.inMemoryDatabaseBuilder<VideoDownloadDatabase> { VideoDownloadDatabase_Impl() }
        .setDriver(BundledSQLiteDriver())
        .build()
    private val owner = object : LifecycleOwner {
        // createUnsafe lets the test set lifecycle states from its own thread without the
        // main-thread check.
        val registry = LifecycleRegistry.createUnsafe(this)
        override val lifecycle: Lifecycle get() = registry
    }

    @After
    fun tearDown() {
        // The Koin graph is global, so it is stopped before the next test boots its own.
        stopKoin()
        db.close()
    }

    /** The service the app asked to start within [ms], by class name. */
    private fun startedWithin(ms: Long): String? {
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline) {
            shadowOf(app).nextStartedService?.let { return it.component?.className }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun anInFlightDownloadStartsTheForegroundServiceOnlyWhileTheAppIsInTheForeground() = runBlocking {
        // The owner starts in the background before the boot, so the extender first sees the app
        // out of the foreground.
        owner.registry.currentState = Lifecycle.State.CREATED
        val boot = KoinBoot()
        val dsl = KoinBootDSL(boot)
        dsl.modules(module {
            single<Context> { app }
            single<LifecycleOwner> { owner }
            single { db.getVideoDownloadDao() }
        })
        dsl.extenders(DownloadForegroundExtender())
        // The modules and the extender are declared first; run then applies the declaration,
        // giving the extender the Context, owner and DAO it needs.
        boot.run(dsl.appDeclaration)

        val dao = db.getVideoDownloadDao()
        // Task 7 with one part in DOWNLOADING status makes one in-flight download.
        dao.insertTask(VideoTaskEntity(vid = 7, coverUrl = "c", createdAt = 1, lastAccessedAt = 1))
        dao.insertPart(
            VideoPartEntity(
                vid = 7, playerCode = "p1", sourceUrl = "https://cdn/v.m3u8", localPath = "/d/7/1",
                status = "DOWNLOADING", updatedAt = 1L, quality = "hd", episodeNum = 1,
            ),
        )
        // In the background the system refuses a foreground service start, so none is asked for.
        assertNull(startedWithin(500))

        // Moving to STARTED is the app reaching the foreground. The service start may come later,
        // so the wait allows up to 3 s.
        owner.registry.currentState = Lifecycle.State.STARTED
        assertEquals(DownloadForegroundService::class.java.name, startedWithin(3_000))
    }
}
