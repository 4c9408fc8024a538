/*
 * Runs CacheListViewModel over in-memory Room databases for download records and the media
 * library. Behind it are a real VideoDownloadManager with no source resolvers, no protocols and a
 * one-slot concurrency gate, and Koin supplies the use cases the model resolves. setUp seeds a
 * detail record for video 42, a watch-progress record for its episode 1, two completed parts for
 * video 42 and one paused part for video 43, writing a small file for each part. The test waits
 * for the loaded list, checks grouping, the watch label, the caching summary and the storage
 * footer, then deletes the selection through edit mode. tearDown stops Koin, resets Main, cancels
 * the manager's scope and closes the HTTP client and both databases.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.yy.myuko.business.videodownload.PlainCrypto
import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDatabase
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDatabase_Impl
import com.yy.myuko.business.videodownload.persistence.VideoPartEntity
import com.yy.myuko.business.videodownload.persistence.VideoTaskEntity
import com.yy.myuko.business.videodownload.protocol.ProtocolDetector
import com.yy.myuko.business.videodownload.source.CompositeSourceResolver
import com.yy.myuko.business.videodownload.task.DownloadConcurrencyGate
import com.yy.myuko.feature.storagemanager.SpaceCheckResult
import com.yy.myuko.feature.storagemanager.StorageManager
import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.data.media.MediaLibraryRepositoryImpl
import com.yy.myuko.shared.data.media.local.MediaLibraryDatabase
import com.yy.myuko.shared.data.media.local.MediaLibraryDatabaseConstructor
import com.yy.myuko.shared.data.media.model.VideoDetailEntity
import com.yy.myuko.shared.data.playback.repository.EpisodeWatchStateRepositoryImpl
import com.yy.myuko.shared.domain.cache.usecase.DeleteCachedEpisodeUseCase
import com.yy.myuko.shared.domain.cache.usecase.ObserveEpisodeWatchStatesUseCase
import com.yy.myuko.shared.domain.cache.usecase.PruneMissingCachesUseCase
import com.yy.myuko.shared.domain.download.BatchDownloadControl
import com.yy.myuko.shared.domain.download.usecase.DownloadTaskController
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import com.yy.myuko.shared.domain.playback.model.EpisodeWatchProgress
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/** The cache list over real download records: grouping, caching summary, watch labels, delete. */
@OptIn(ExperimentalCoroutinesApi::class)
class CacheListViewModelTest {
    /**
     * Always reports sufficient space, and available space of 5 shl 30 = 5 × 1,073,741,824 =
     * 5,368,709,120 bytes.
     */
    private object RoomyStorage : StorageManager {
        override fun checkSpace(requiredBytes: Long): SpaceCheckResult = SpaceCheckResult.Sufficient.INSTANCE
        override fun getAvailableSpace(): Long = 5L shl 30
    }

    /**
     * A batch control that does nothing on replace and always answers false on retry.
     */
    private object NoBatch : BatchDownloadControl {
        override suspend fun replacePendingBatch(episodeNums: List<Int>) = Unit
        override suspend fun retryClaimedBatchPart(partId: Long): Boolean = false
    }

    /**
     * Both databases are in memory and built per test instance with the bundled SQLite driver;
     * tearDown closes them.
     */
    private val downloads = Room.inMemoryDatabaseBuilder<VideoDownloadDatabase> { VideoDownloadDatabase_Impl() }
        .setDriver(BundledSQLiteDriver()).build()
    private val media = Room.inMemoryDatabaseBuilder<MediaLibraryDatabase> { MediaLibraryDatabaseConstructor().initialize() }
        .setDriver(BundledSQLiteDriver()).build()
    private val dao: VideoDownloadDao = downloads.getVideoDownloadDao()
    private val client = HttpClient(CIO)
    /**
     * A SupervisorJob on the IO dispatcher, given to the manager and cancelled in tearDown so its
     * work does not outlive the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A fresh temp directory that serves as the manager's base download directory and holds the
     * files part() writes.
     */
    private val baseDir = Path(Files.createTempDirectory("cachelist").toString())
    private val manager = VideoDownloadManager(
        httpClient = client,
        mediaCrypto = PlainCrypto,
        storageManager = RoomyStorage,
        sourceResolver = CompositeSourceResolver(emptyList()),
        dao = dao,
        protocolDetector = ProtocolDetector(emptyList()),
        baseDownloadDir = baseDir,
        scope = scope,
        concurrencyGate = DownloadConcurrencyGate(1),
    )

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val watchStates = EpisodeWatchStateRepositoryImpl(media.getEpisodeWatchStateDao())
        startKoin {
            modules(
                module {
                    single { dao }
                    single { DeleteCachedEpisodeUseCase(DownloadTaskController(NoBatch, manager)) }
                    single { PruneMissingCachesUseCase(dao, manager) }
                    single { ObserveEpisodeWatchStatesUseCase(watchStates) }
                    single<MediaLibraryRepository> { MediaLibraryRepositoryImpl(media.getMediaLibraryDao()) }
                    single<StorageManager> { RoomyStorage }
                },
            )
        }
        // setUp is not a suspend function, so the seeding DAO calls run inside runBlocking.
        runBlocking {
            media.getMediaLibraryDao().upsertVideoDetail(
                VideoDetailEntity(
                    videoId = 42, title = "小小的我", subTitle = null, coverUrl = "c42", coverLocalPath = null, description = null,
                    score = null, totalEpisodes = 24, currentEpisodes = 2, isFinished = false, categoryName = null, year = null,
                    updateSchedule = null, customText = null, defaultAspectRatio = null, videoStatus = null, sourceRank = 1,
                    fetchedAt = 1, updatedAt = 1,
                ),
            )
            // A progress record for video 42, episode 1. The test later expects a pending-watch
            // label counting one episode for that video.
            watchStates.save(EpisodeWatchProgress(42, 1, 60_000, 60_000, 1))
            // Two finished episodes of one video, and a paused one of another video that has none finished.
            dao.insertTask(VideoTaskEntity(vid = 42, coverUrl = "c42", createdAt = 1, lastAccessedAt = 1))
            // Episodes 1 and 2 of video 42, each completed at 1,000,000 bytes.
            for (ep in 1..2) dao.insertPart(part(42, ep, "COMPLETED", 1_000_000L))
            dao.insertTask(VideoTaskEntity(vid = 43, coverUrl = "c43", createdAt = 2, lastAccessedAt = 2))
            // A paused part with 0 bytes for video 43, which has no finished episode and no detail
            // record. The test expects it only in the caching summary's paused count, not in the
            // video list.
            dao.insertPart(part(43, 1, "PAUSED", 0L))
        }
    }

    /**
     * Creates the video's directory and writes a 16-byte file at baseDir/vid/ep.mp4, so every
     * record points to a file that exists. Progress is 1 for COMPLETED and 0.4 otherwise, and
     * totalBytes equals downloadedBytes.
     */
    private fun part(vid: Long, ep: Int, status: String, bytes: Long): VideoPartEntity {
        val file = Path(baseDir, "$vid", "$ep.mp4")
        SystemFileSystem.createDirectories(Path(baseDir, "$vid"))
        SystemFileSystem.sink(file).buffered().use { it.write(ByteArray(16)) }
        return VideoPartEntity(
            vid = vid, playerCode = "line1", sourceUrl = "http://127.0.0.1:9/$ep.mp4", localPath = file.toString(),
            status = status, progress = if (status == "COMPLETED") 1f else 0.4f, downloadedBytes = bytes, totalBytes = bytes,
            updatedAt = 1, quality = "1080", episodeNum = ep,
        )
    }

    @After
    fun tearDown() {
        stopKoin()
        Dispatchers.resetMain()
        scope.cancel()
        client.close()
        downloads.close()
        media.close()
    }

    @Test
    fun listsFinishedVideosWithSummaryAndDeletesTheSelection() = runBlocking {
        // Both snapshots use the owner key "u1" with no cache.
        val model = CacheListViewModel(
            AccountSnapshot("cacheListTest", CacheListSnapshot.serializer(), ownerKey = { "u1" }, cache = null),
            AccountSnapshot("detailTest", DownloadedEpisodeDetailSnapshot.serializer(), ownerKey = { "u1" }, cache = null),
        )
        try {
            // Waits up to 10 seconds for loading to end with at least one item and a footer, since
            // these can arrive in separate state updates.
            val loaded = withTimeout(10_000) { model.state.first { !it.isLoading && it.videoItems.isNotEmpty() && it.storageFooterText != null } }
            val item = loaded.videoItems.single()
            assertEquals(42L, item.videoId)
            assertEquals("小小的我", item.videoTitle)
            // Only video 42 is listed, with its two completed episodes in ascending order.
            assertEquals(listOf(1, 2), item.completedEpisodeNumbers)
            assertEquals("1个待观看", item.pendingWatchLabel)
            assertEquals(1, loaded.cachingSummary!!.pausedCount)
            assertEquals(CachingBulkAction.START_ALL, loaded.cachingBulkAction)
            assertTrue(loaded.storageFooterText!!.startsWith("已使用"))

            // Collection of the delete message starts before any action is dispatched, so the
            // effect cannot be emitted before someone is waiting for it.
            val effects = async { withTimeout(10_000) { model.sideEffects.first { it is CacheListEffect.ShowMessage } } }
            model.awaitSubscription()
            model.dispatchAction(CacheListAction.ToggleEditMode)
            model.dispatchAction(CacheListAction.ToggleSelection(42))
            model.dispatchAction(CacheListAction.ConfirmDelete)
            // One selected video gives a message count of 1.
            assertEquals(CacheListEffect.ShowMessage("已删除 1 部影片缓存"), effects.await())
            val after = withTimeout(10_000) { model.state.first { it.videoItems.isEmpty() && !it.isEditing } }
            assertTrue(after.selectedVideoIds.isEmpty())
            // The delete reaches the download DAO: no parts remain for video 42.
            assertTrue(dao.getPartsForTask(42).isEmpty())
        } finally {
            // The model is constructed directly rather than through a lifecycle owner, so its
            // scope is cancelled in finally to stop its coroutines even when an assertion fails.
            model.viewModelScope.cancel()
        }
    }
}
