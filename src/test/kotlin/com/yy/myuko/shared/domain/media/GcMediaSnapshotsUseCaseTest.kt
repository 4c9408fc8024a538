/*
 * Checks GcMediaSnapshotsUseCase: detail snapshots 40 days old are deleted unless their video has
 * a download task or play history, a 2-day-old one is kept, and a second run inside a day does
 * nothing. Each DAO and Settings is a reflection proxy that answers by method name and throws on
 * any other call. The clock lambda lets the test move time, and the last run time is kept by
 * AppSettings in a HashMap behind the Settings proxy.
 */
package com.yy.myuko.shared.domain.media

import com.russhwolf.settings.Settings
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import com.yy.myuko.shared.data.app.local.AppSettings
import com.yy.myuko.shared.data.media.local.DetailGcMeta
import com.yy.myuko.shared.data.media.local.MediaLibraryDao
import com.yy.myuko.shared.data.playhistory.local.PlayHistoryRecordDao
import com.yy.myuko.shared.data.playhistory.local.PlayHistoryRecordWithMeta
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryRecordEntity
import com.yy.myuko.shared.domain.media.usecase.GcMediaSnapshotsUseCase
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class GcMediaSnapshotsUseCaseTest {
    /**
     * A method called with no arguments gives the handler null args, so they become an empty array
     * to keep args[0] indexing uniform.
     */
    private inline fun <reified T> fake(crossinline answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args ->
            answer(m.name, args ?: emptyArray())
        } as T

    /**
     * One day in milliseconds: 24 · 60 · 60 · 1000 = 86 400 000.
     */
    private val day = 24L * 60 * 60 * 1000

    @Test
    fun dropsOnlyOldUnreferencedSnapshotsAndRunsAtMostOncePerDay() = runBlocking {
        // Day 100, so the "old" snapshots below date from day 60 and the fresh one from day 98.
        val now = 100L * day
        val deleted = mutableListOf<Long>()
        val media = fake<MediaLibraryDao> { name, args ->
            when (name) {
                "listDetailGcMeta" -> listOf(
                    DetailGcMeta(1L, now - 40 * day), // old, unreferenced: dropped
                    DetailGcMeta(2L, now - 40 * day), // old, downloaded: kept
                    DetailGcMeta(3L, now - 40 * day), // old, in play history: kept
                    DetailGcMeta(4L, now - 2 * day), // fresh: kept
                )
                "deleteMediaForVideo" -> { deleted += args[0] as Long; Unit }
                else -> error(name)
            }
        }
        // Video 2 has a download task, so its snapshot is kept.
        val downloads = fake<VideoDownloadDao> { name, _ -> if (name == "listAllTaskVids") listOf(2L) else error(name) }
        val history = fake<PlayHistoryRecordDao> { name, _ ->
            if (name != "getAllRecentVideoHistory") error(name)
            // The history row's second field is video 3, which keeps snapshot 3.
            listOf(PlayHistoryRecordWithMeta(PlayHistoryRecordEntity("v", 3L, "p", "e", 1, 0, 0, 0, 0), null, null, null, null, null, null, null, null))
        }
        val values = HashMap<String, Any>()
        // getLong returns the stored value or the passed default, and putLong stores it, so the
        // run time written by the first gc() is read by the second.
        val settings = fake<Settings> { name, args ->
            when (name) {
                "getLong" -> values[args[0]] ?: args[1]
                "putLong" -> { values[args[0] as String] = args[1]!!; Unit }
                else -> error(name)
            }
        }
        // The factory hands out the same Settings for any name.
        val appSettings = AppSettings(fake<Settings.Factory> { _, _ -> settings })
        var clock = now
        val gc = GcMediaSnapshotsUseCase(media, downloads, history, appSettings) { clock }

        // Returns the number deleted: only video 1 is old and unreferenced.
        assertEquals(1, gc())
        assertEquals(listOf(1L), deleted)
        // One millisecond short of a full day after the first run: the run is skipped and nothing
        // more is deleted. Exactly one day later is not tested.
        clock = now + day - 1
        assertEquals(0, gc())
        assertEquals(listOf(1L), deleted)
    }
}
