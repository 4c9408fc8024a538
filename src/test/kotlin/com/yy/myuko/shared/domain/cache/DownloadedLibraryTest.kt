/*
 * Runs an offline-library round trip against a local HTTP server that serves a two-segment HLS
 * playlist for each episode. A VideoDownloadManager backed by an in-memory Room database downloads
 * episodes 1 and 2 of video 42 into a temp directory. The cache use cases then list, play, delete
 * and prune that data. The download database feeds both the manager and CachedPlayRepositoryImpl,
 * while a second in-memory media database supplies the title and watch progress, so the listing
 * joins both. Steps must run in this order: downloads finish before listing, and the delete
 * changes what the later listing and prune see.
 */
package com.yy.myuko.shared.domain.cache

import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.yy.myuko.business.videodownload.PlainCrypto
import com.yy.myuko.business.videodownload.PlaybackSource
import com.yy.myuko.business.videodownload.RoomyStorage
import com.yy.myuko.business.videodownload.VideoDownloadConfig
import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDatabase
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDatabase_Impl
import com.yy.myuko.business.videodownload.protocol.DirectDownloadHandler
import com.yy.myuko.business.videodownload.protocol.HlsDownloadHandler
import com.yy.myuko.business.videodownload.protocol.ProtocolDetector
import com.yy.myuko.business.videodownload.source.CompositeSourceResolver
import com.yy.myuko.business.videodownload.source.DirectUrlResolver
import com.yy.myuko.business.videodownload.task.DownloadConcurrencyGate
import com.yy.myuko.shared.data.cache.repository.CachedPlayRepositoryImpl
import com.yy.myuko.shared.data.media.MediaLibraryRepositoryImpl
import com.yy.myuko.shared.data.media.local.MediaLibraryDatabase
import com.yy.myuko.shared.data.media.local.MediaLibraryDatabaseConstructor
import com.yy.myuko.shared.data.media.model.VideoDetailEntity
import com.yy.myuko.shared.data.playback.repository.EpisodeWatchStateRepositoryImpl
import com.yy.myuko.shared.domain.cache.usecase.DeleteDownloadedEpisodesUseCase
import com.yy.myuko.shared.domain.cache.usecase.FindOfflineCachedPlayerUseCase
import com.yy.myuko.shared.domain.cache.usecase.LoadDownloadedEpisodeDetailsUseCase
import com.yy.myuko.shared.domain.cache.usecase.PruneOrphanFilesUseCase
import com.yy.myuko.shared.domain.download.BatchDownloadControl
import com.yy.myuko.shared.domain.download.usecase.DownloadTaskController
import com.yy.myuko.shared.domain.playback.model.EpisodeWatchProgress
import com.yy.myuko.shared.domain.playback.model.EpisodeWatchStatus
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.http.ContentType
import io.ktor.server.cio.CIO as ServerCIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Two episodes downloaded for real, then listed, played offline, deleted and reconciled as the library does. */
class DownloadedLibraryTest {
    /**
     * Batch control that does nothing: replacePendingBatch is a no-op and retryClaimedBatchPart
     * reports false, so DownloadTaskController only acts through the manager here.
     */
    private object NoBatch : BatchDownloadControl {
        override suspend fun replacePendingBatch(episodeNums: List<Int>) = Unit
        override suspend fun retryClaimedBatchPart(partId: Long): Boolean = false
    }

    @Test
    fun downloadedEpisodesAreListedPlayableOfflineAndDeleted() = runBlocking {
        // Port 0 lets the OS pick a free port, which is read back from the connector below. Every
        // episode path returns the same playlist with two segments of 4 and 3 seconds. Any other
        // name under an episode, such as seg0.ts, gets the same fixed 188-byte body.
        val server = embeddedServer(ServerCIO, port = 0, host = "127.0.0.1") {
            routing {
                get("/{ep}/index.m3u8") {
                    call.respondText(
                        "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nseg0.ts\n#EXTINF:3,\nseg1.ts\n#EXT-X-ENDLIST\n",
                        ContentType.parse("application/vnd.apple.mpegurl"),
                    )
                }
                get("/{ep}/{name}") { call.respondBytes(ByteArray(188) { 0x47 }, ContentType.parse("video/mp2t")) }
            }
        }.start()
        // first() relies on the single connector configured above; its port is built into every
        // download URL.
        val port = server.engine.resolvedConnectors().first().port
        // In-memory databases start empty on each run; the bundled driver supplies SQLite inside
        // the JVM test.
        val downloads = Room.inMemoryDatabaseBuilder<VideoDownloadDatabase> { VideoDownloadDatabase_Impl() }
            .setDriver(BundledSQLiteDriver()).build()
        val media = Room.inMemoryDatabaseBuilder<MediaLibraryDatabase> { MediaLibraryDatabaseConstructor().initialize() }
            .setDriver(BundledSQLiteDriver()).build()
        val dao = downloads.getVideoDownloadDao()
        // With expectSuccess = false, non-2xx replies come back as responses instead of thrown
        // exceptions; HttpTimeout must be installed for per-request timeouts to take effect.
        val client = HttpClient(CIO) {
            install(HttpTimeout)
            expectSuccess = false
        }
        // SupervisorJob keeps one failed child from cancelling its siblings; this one scope runs
        // the downloads and the deletion use case and is cancelled in finally.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Fresh temp directory, so the orphan prune below sees only what this test wrote.
        val baseDir = Path(Files.createTempDirectory("lib").toString())
        try {
            val manager = VideoDownloadManager(
                httpClient = client,
                mediaCrypto = PlainCrypto,
                storageManager = RoomyStorage,
                sourceResolver = CompositeSourceResolver(listOf(DirectUrlResolver())),
                dao = dao,
                protocolDetector = ProtocolDetector(listOf(HlsDownloadHandler(client, PlainCrypto), DirectDownloadHandler(client, PlainCrypto))),
                baseDownloadDir = baseDir,
                scope = scope,
                concurrencyGate = DownloadConcurrencyGate(2),
            )
            // Both episodes share vid 42 and line1, so they are read back as parts of the one task
            // that getPartsForTask(42) returns.
            for (ep in 1..2) {
                manager.addDownload(
                    VideoDownloadConfig(vid = 42, coverUrl = "c42", playerCode = "line1", episodeNum = ep, quality = "hd", downloadUrl = "http://127.0.0.1:$port/$ep/index.m3u8"),
                )
            }
            // Polls every 50 ms until no part is in a non-terminal status; FAILED also ends the
            // wait, leaving the assertions to catch it. After 20 s withTimeout throws and fails
            // the test.
            withTimeout(20_000) {
                while (dao.getPartsForTask(42).any { it.status != "COMPLETED" && it.status != "FAILED" }) delay(50)
            }
            // This detail row supplies the title the listing shows; its videoId must match the
            // downloaded vid.
            media.getMediaLibraryDao().upsertVideoDetail(
                VideoDetailEntity(
                    videoId = 42, title = "小小的我", subTitle = null, coverUrl = "c42", coverLocalPath = null, description = null,
                    score = null, totalEpisodes = 24, currentEpisodes = 2, isFinished = false, categoryName = null, year = null,
                    updateSchedule = null, customText = null, defaultAspectRatio = null, videoStatus = null, sourceRank = 1,
                    fetchedAt = 1, updatedAt = 1,
                ),
            )
            val watchStates = EpisodeWatchStateRepositoryImpl(media.getEpisodeWatchStateDao())
            // Only episode 1 gets a saved progress record; the assertions expect it as Completed
            // and episode 2, which has no record, as Unwatched.
            watchStates.save(EpisodeWatchProgress(42, 1, 60_000, 60_000, 1))
            val repository = CachedPlayRepositoryImpl(downloads.getVideoCacheLookup(), manager, MediaLibraryRepositoryImpl(media.getMediaLibraryDao()))

            // getOrNull()!! turns a failed load into an exception that ends the test.
            val details = LoadDownloadedEpisodeDetailsUseCase(repository, watchStates)(42).getOrNull()!!
            assertEquals("小小的我", details.videoTitle)
            assertEquals(listOf(1, 2), details.episodes.map { it.cache.episodeNum })
            assertEquals(listOf(EpisodeWatchStatus.Completed, EpisodeWatchStatus.Unwatched), details.episodes.map { it.watchStatus })
            // Every listed episode is expected as an EncryptedHls source, even though the manager
            // was given PlainCrypto.
            assertTrue(details.episodes.all { it.cache.playbackSource is PlaybackSource.EncryptedHls })

            // The video id is passed as a String; episode 2 resolves to the player code it was
            // downloaded with, and episode 3 was never downloaded, so it yields null.
            assertEquals("line1", FindOfflineCachedPlayerUseCase(repository)("42", 2)?.playerCode)
            assertNull(FindOfflineCachedPlayerUseCase(repository)("42", 3))

            // Episodes are listed in episode order, so this is episode 1's cache entry.
            val first = details.episodes.first().cache
            val controller = DownloadTaskController(NoBatch, manager)
            // Deletes by part id; an empty failedPartIds set and a missing row confirm the delete,
            // and the re-listing shows only episode 2.
            val deleted = DeleteDownloadedEpisodesUseCase(dao, controller, scope)(listOf(first.partId))
            assertEquals(emptySet<Long>(), deleted.failedPartIds)
            assertNull(dao.getPart(first.partId))
            assertEquals(listOf(2), LoadDownloadedEpisodeDetailsUseCase(repository, watchStates)(42).getOrNull()!!.episodes.map { it.cache.episodeNum })

            // A folder the database knows nothing about is removed; the remaining episode stays.
            val stray = Path(baseDir, "99", "7")
            // Creates baseDir/99/7 with no matching row; the prune is expected to return 1 and to
            // remove the whole 99 folder, not just 7.
            SystemFileSystem.createDirectories(stray)
            assertEquals(1, PruneOrphanFilesUseCase(dao, baseDir)())
            assertFalse(SystemFileSystem.exists(Path(baseDir, "99")))
            // The surviving part's localPath still exists, so the prune left tracked files in
            // place.
            assertTrue(SystemFileSystem.exists(Path(dao.getPartsForTask(42).single().localPath)))
        } finally {
            // Download coroutines are cancelled before the client and databases they use are
            // closed, and the server stops last; stop(0, 0) gives no grace or timeout period.
            scope.cancel()
            client.close()
            downloads.close()
            media.close()
            server.stop(0, 0)
        }
    }
}
