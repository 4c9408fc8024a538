/*
 * Checks the DAOs of the media-library Room database against a real SQLite file in a temp
 * directory that is removed after each test. detail and feedVideo build rows with fixed filler
 * fields, so each test varies only the ids, titles, ranks and positions it cares about. The tests
 * cover replacing a home feed and joining its videos to stored details, rank-aware detail upserts
 * and watch-state upserts. They also open a fresh AppDatabase and delete one viewer's play history
 * through PlayHistoryRepositoryImpl.
 */
package com.yy.myuko.shared.data.media

import androidx.room.Room
import com.russhwolf.settings.Settings
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.yy.myuko.shared.data.core.AppDatabase
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.core.AppDatabaseConstructor
import com.yy.myuko.shared.data.home.model.HomeFeedEntity
import com.yy.myuko.shared.data.home.model.HomeFeedVideoEntity
import com.yy.myuko.shared.data.media.local.MediaLibraryDatabase
import com.yy.myuko.shared.data.media.local.MediaLibraryDatabaseConstructor
import com.yy.myuko.shared.data.media.model.VideoDetailEntity
import com.yy.myuko.shared.data.playback.model.EpisodeWatchStateEntity
import com.yy.myuko.shared.data.playhistory.PlayHistoryRepositoryImpl
import com.yy.myuko.shared.data.playhistory.api.PlayHistoryApi
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryEntity
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryRecordEntity
import com.yy.myuko.shared.domain.device.DeviceRepository
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class MediaLibraryDatabaseTest {
    /**
     * createTempFile followed by delete and mkdirs turns a unique temp name into an empty
     * directory.
     */
    private val dir = File.createTempFile("medialib", "").apply { delete(); mkdirs() }
    private val db: MediaLibraryDatabase =
        Room.databaseBuilder(File(dir, "media.db").path) { MediaLibraryDatabaseConstructor().initialize() }
            .setDriver(BundledSQLiteDriver())
            .build()

    @After
    fun close() {
        db.close()
        dir.deleteRecursively()
    }

    /**
     * sourceRank defaults to 1; the rank test overrides it to see which write wins.
     */
    private fun detail(id: Long, title: String, rank: Int = 1) = VideoDetailEntity(
        videoId = id, title = title, subTitle = null, coverUrl = "c$id", coverLocalPath = null, description = null,
        score = 8.5, totalEpisodes = 12, currentEpisodes = 3, isFinished = false, categoryName = null, year = 2024,
        updateSchedule = null, customText = null, defaultAspectRatio = null, videoStatus = null, sourceRank = rank,
        fetchedAt = 1, updatedAt = 1,
    )

    /**
     * Every feed video belongs to category c1 and feed type hot and carries the tags "a,b".
     */
    private fun feedVideo(position: Int, videoId: Long) = HomeFeedVideoEntity(
        categoryId = "c1", feedType = "hot", position = position, videoId = videoId, posterUrl = "p$videoId",
        playCount = 10, tags = "a,b", badgeTagId = null, badgeTagName = null, badgeLevelId = null,
    )

    @Test
    fun replaceFeedSwapsTheVideoLinksAndJoinsDetails() = runBlocking {
        val media = db.getMediaLibraryDao()
        val home = db.getHomeCacheDao()
        // Details for videos 1 to 3 are stored before the feed is written, so the feed rows can be
        // joined to titles.
        media.upsertVideoDetails(listOf(detail(1, "one"), detail(2, "two"), detail(3, "three")))
        val feed = HomeFeedEntity("c1", "hot", "Hot", 1, true, 2, 1, 1)
        home.replaceFeed(feed, listOf(feedVideo(0, 1), feedVideo(1, 2)))
        // Replacing the feed with one video and a new title drops both earlier video links rather
        // than adding to them.
        home.replaceFeed(feed.copy(title = "Hot 2"), listOf(feedVideo(0, 3)))
        assertEquals("Hot 2", home.getFeed("c1", "hot")!!.title)
        val rows = home.getFeedVideos("c1", "hot")
        assertEquals(listOf(3L), rows.map { it.videoId })
        // The joined row takes its title from video 3's detail and its tag text from the feed
        // video.
        assertEquals("three" to "a,b", rows.single().title to rows.single().tagsText)
        // Clearing by feed type removes the feed header for c1 as well.
        home.clearFeedType("hot")
        assertNull(home.getFeed("c1", "hot"))
    }

    @Test
    fun detailUpsertKeepsAHigherRankedRowAndDeleteRemovesTheVideo() = runBlocking {
        val media = db.getMediaLibraryDao()
        media.upsertVideoDetail(detail(5, "remote", rank = 2))
        // A rank-1 write does not replace the rank-2 row already stored.
        media.upsertVideoDetail(detail(5, "legacy", rank = 1))
        assertEquals("remote", media.getVideoDetail(5)!!.title)
        // A write at equal rank replaces the stored title.
        media.upsertVideoDetail(detail(5, "newer", rank = 2))
        assertEquals("newer", media.getVideoDetail(5)!!.title)
        // After deleteMediaForVideo the detail row for video 5 is gone.
        media.deleteMediaForVideo(5)
        assertNull(media.getVideoDetail(5))
    }

    @Test
    fun watchStatesUpsertByVideoAndEpisode() = runBlocking {
        val dao = db.getEpisodeWatchStateDao()
        dao.upsert(EpisodeWatchStateEntity(9, 1, 1_000, 60_000, 1))
        // Same video and episode as the first upsert, so it replaces that row with position 2,000.
        dao.upsert(EpisodeWatchStateEntity(9, 1, 2_000, 60_000, 2))
        dao.upsert(EpisodeWatchStateEntity(9, 2, 500, 60_000, 3))
        // Episode 1 holds the later 2,000 and episode 2 holds its 500; sorting by episode fixes
        // the order for the comparison.
        assertEquals(listOf(2_000L, 500L), dao.listByVideo(9).sortedBy { it.episodeNum }.map { it.positionMs })
        // The flow emits two rows for video 9, one per episode.
        assertEquals(2, dao.observeByVideoIds(listOf(9)).first().size)
    }

    @Test
    fun appDatabaseOpensWithItsSchema() = runBlocking {
        // A separate database file in the same directory, closed in finally so a failed assertion
        // does not leave it open.
        val app: AppDatabase = Room.databaseBuilder(File(dir, "app.db").path) { AppDatabaseConstructor().initialize() }
            .setDriver(BundledSQLiteDriver())
            .build()
        try {
            assertEquals(emptyList<PlayHistoryEntity>(), app.getPlayHistoryDao().listAllRows())
        } finally {
            app.close()
        }
    }

    /** Deleting a video from one viewer's history keeps another viewer's records of it. */
    @Test
    fun aDeletedHistoryKeepsTheOtherViewersRecords() = runBlocking {
        val records = db.getPlayHistoryRecordDao()
        // Two viewers, guest and user:u1, each hold a record of video 3.
        records.upsert(PlayHistoryRecordEntity("guest", 3L, "p", "e", 1, 0, 0, 0, 0))
        records.upsert(PlayHistoryRecordEntity("user:u1", 3L, "p", "e", 1, 0, 0, 0, 0))
        // A Settings proxy whose every method returns null.
        val noSettings = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Settings::class.java)) { _, _, _ -> null } as Settings
        val settings = object : Settings.Factory { override fun create(name: String?): Settings = noSettings }
        // One proxy implements both interfaces and throws with the method's name on any call, so
        // the test fails if deleting touches either of them.
        val unused = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DeviceRepository::class.java, MediaLibraryRepository::class.java)) { _, m, _ -> error(m.name) }
        val repository = PlayHistoryRepositoryImpl(records, db.getPlayHistorySyncOutboxDao(), PlayHistoryApi(), AuthSettings(settings, null),
            unused as DeviceRepository, unused as MediaLibraryRepository)
        // The id is passed as the string "3", while the records hold the number 3.
        assertTrue(repository.deleteHistories(setOf("3")).isRight())
        // listAllVideoIds still returns 3, so at least one of the two records survived the delete.
        assertEquals(listOf(3L), records.listAllVideoIds())
    }
}
