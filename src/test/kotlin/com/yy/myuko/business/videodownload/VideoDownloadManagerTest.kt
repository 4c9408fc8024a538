/*
 * Runs VideoDownloadManager and HlsDownloadHandler end to end against embedded Ktor CIO servers or
 * a BackendServer. The setup uses an in-memory Room database, plain-byte crypto, unlimited storage
 * and a concurrency gate of 1. Downloads run in the manager's own scope on IO, so tests poll the
 * DAO until a part reaches COMPLETED or FAILED. tearDown cancels that scope before closing the
 * client and database it uses.
 */
package com.yy.myuko.business.videodownload

import androidx.room.Room
import backend.BackendServer
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDatabase
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDatabase_Impl
import com.yy.myuko.business.videodownload.protocol.ContentProbe
import com.yy.myuko.business.videodownload.protocol.DirectDownloadHandler
import com.yy.myuko.business.videodownload.protocol.DownloadContext
import com.yy.myuko.business.videodownload.protocol.HlsAdStripMarker
import com.yy.myuko.business.videodownload.protocol.HlsDownloadHandler
import com.yy.myuko.business.videodownload.protocol.M3u8Parser
import com.yy.myuko.business.videodownload.protocol.M3u8Playlist
import com.yy.myuko.business.videodownload.protocol.ProtocolDetector
import com.yy.myuko.business.videodownload.source.CompositeSourceResolver
import com.yy.myuko.business.videodownload.source.DirectUrlResolver
import com.yy.myuko.business.videodownload.task.DownloadConcurrencyGate
import com.yy.myuko.shared.domain.download.BatchDownloadControl
import com.yy.myuko.shared.domain.download.usecase.DownloadTaskController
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
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readByteArray
import kotlinx.io.readString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test

/** Runs a whole HLS download through the manager against a local server, and a paused batch part's resume. */
class VideoDownloadManagerTest {
    private val db = Room.inMemoryDatabaseBuilder<VideoDownloadDatabase> { VideoDownloadDatabase_Impl() }
        .setDriver(BundledSQLiteDriver()).build()
    private val dao = db.getVideoDownloadDao()
    private val client = HttpClient(CIO) {
        install(HttpTimeout)
        // Non-2xx responses come back as responses rather than exceptions, so the handlers see the
        // status themselves. HttpTimeout is installed so that requests can set timeouts.
        expectSuccess = false
    }
    /**
     * SupervisorJob keeps one failing download from cancelling the scope's other work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val manager = VideoDownloadManager(
        httpClient = client,
        mediaCrypto = PlainCrypto,
        storageManager = RoomyStorage,
        sourceResolver = CompositeSourceResolver(listOf(DirectUrlResolver())),
        dao = dao,
        protocolDetector = ProtocolDetector(listOf(HlsDownloadHandler(client, PlainCrypto), DirectDownloadHandler(client, PlainCrypto))),
        baseDownloadDir = Path(Files.createTempDirectory("dl").toString()),
        scope = scope,
        concurrencyGate = DownloadConcurrencyGate(1),
    )

    @Test
    fun hlsEpisodeDownloadsToCompletion() = runBlocking {
        // Port 0 lets the system pick a free port, which is then read back from the resolved
        // connector.
        val server = embeddedServer(ServerCIO, port = 0, host = "127.0.0.1") {
            routing {
                get("/v/index.m3u8") {
                    // Two segments of 4 and 3 seconds. Every other /v path answers 188 bytes of
                    // 0x47, so the finished part holds 2 × 188 = 376 bytes.
                    call.respondText(
                        "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nseg0.ts\n#EXTINF:3,\nseg1.ts\n#EXT-X-ENDLIST\n",
                        ContentType.parse("application/vnd.apple.mpegurl"),
                    )
                }
                get("/v/{name}") { call.respondBytes(ByteArray(188) { 0x47 }, ContentType.parse("video/mp2t")) }
            }
        }.start()
        val port = server.engine.resolvedConnectors().first().port
        try {
            manager.addDownload(
                VideoDownloadConfig(
                    vid = 42, coverUrl = "", playerCode = "line1", episodeNum = 1, quality = "hd",
                    downloadUrl = "http://127.0.0.1:$port/v/index.m3u8",
                ),
            )
            val part = withTimeout(20_000) {
                // Polls every 50 ms. FAILED also ends the wait, so the status assert can show
                // errorMessage instead of the test timing out.
                while (true) {
                    val p = dao.getPartsForTask(42).single()
                    if (p.status == "COMPLETED" || p.status == "FAILED") return@withTimeout p
                    delay(50)
                }
                // The loop leaves only through return, so this line never runs; it only gives the
                // lambda its result type.
                @Suppress("UNREACHABLE_CODE") error("unreachable")
            }
            assertEquals(part.errorMessage, "COMPLETED", part.status)
            assertEquals("hls", part.protocolType)
            assertEquals(2, part.hlsSegmentCount)
            assertEquals(376L, part.downloadedBytes)
            assertEquals(0L, manager.estimatedRemainingBytes(part))
            // PlainCrypto writes bytes unchanged, so the local playlist reads as text; it must
            // name the second segment by its local name.
            val playlist = SystemFileSystem.source(Path(part.localPath, "playlist.m3u8.enc")).buffered().use { it.readString() }
            assertTrue(playlist.contains("segment_1.ts.enc"))
        } finally {
            server.stop(0, 0)
        }
    }

    /** A resume whose earlier run stripped ads starts over when the playlist now has none to strip. */
    @Test
    fun aResumeOverStrippedAdsStartsOverWhenThePlaylistHasNone() = runBlocking {
        val server = embeddedServer(ServerCIO, port = 0, host = "127.0.0.1") {
            routing {
                get("/v/index.m3u8") { call.respondText("#EXTM3U\n#EXTINF:4,\nseg0.ts\n#EXTINF:3,\nseg1.ts\n#EXT-X-ENDLIST\n", ContentType.parse("application/vnd.apple.mpegurl")) }
                get("/v/{name}") { call.respondBytes(ByteArray(188) { 0x47 }, ContentType.parse("video/mp2t")) }
            }
        }.start()
        val url = "http://127.0.0.1:${server.engine.resolvedConnectors().first().port}/v/index.m3u8"
        val dir = Path(Files.createTempDirectory("hls").toString())
        // Sets up the folder as if an earlier run had stripped one ad and saved segment 0 as 116
        // zero bytes, while the server's playlist now has no ads.
        HlsAdStripMarker.write(dir, "v=1;segments=1;ads=1;durationMs=4000")
        SystemFileSystem.sink(Path(dir, "segment_0.ts.enc")).buffered().use { it.write(ByteArray(116)) }
        try {
            val probe = ContentProbe(url, emptyMap(), ByteArray(0), null, null, url, null, null)
            // Calls the handler directly rather than through the manager, with this folder as the
            // download target and an empty progress callback.
            HlsDownloadHandler(client, PlainCrypto).download(DownloadContext(url, emptyMap(), dir, probe, 1, 100L, 0L, null, null)) {}
            val first = SystemFileSystem.source(Path(dir, "segment_0.ts.enc")).buffered().use { it.readByteArray() }
            // Segment 0 now starts with the server's 0x47 instead of the zero bytes written above,
            // so the download started over rather than resuming.
            assertEquals(0x47.toByte(), first.first())
        } finally {
            server.stop(0, 0)
        }
    }

    /** The stand-in's download of 星之旅人 第2集 keeps the episode's six minutes in the playlist that offline play reads. */
    @Test
    fun aDownloadedStandInEpisodeLastsAsLongAsTheEpisode() = runBlocking {
        val server = BackendServer().also { it.start() }
        try {
            manager.addDownload(VideoDownloadConfig(vid = 301, coverUrl = "", playerCode = "line1", episodeNum = 2, quality = "hd",
                downloadUrl = "${server.baseUrl}/media/301/2.m3u8"))
            val part = withTimeout(30_000) {
                var p = dao.getPartsForTask(301).single()
                while (p.status != "COMPLETED" && p.status != "FAILED") { delay(50); p = dao.getPartsForTask(301).single() }
                p
            }
            // The cast fails the test unless the part plays as encrypted HLS; its playlistPath is
            // the file offline play reads.
            val source = manager.playbackSource(part) as PlaybackSource.EncryptedHls
            val playlist = SystemFileSystem.source(source.playlistPath).buffered().use { it.readString() }
            val media = M3u8Parser.parse(playlist, "file:///") as M3u8Playlist.Media
            // Summing the durations as Double and comparing with 360f checks that the local
            // playlist keeps six minutes of segments.
            assertEquals(360f, media.segments.sumOf { it.duration.toDouble() }.toFloat())
        } finally {
            server.stop()
        }
    }

    /** A batch part paused while it waits for its link goes back to waiting once the batch takes it again. */
    @Test
    fun resumingAPausedWaitingPartMakesItWaitAgain() = runBlocking {
        // Adds a part with no URL yet, then pauses it.
        manager.addWaitingDownload(VideoDownloadConfig(vid = 7, coverUrl = "", playerCode = "line1", episodeNum = 2, quality = "hd", downloadUrl = ""))
        val partId = dao.getPartsForTask(7).single().id
        manager.pause(partId)
        // retryClaimedBatchPart always returns true, so the batch takes the paused part again when
        // it is resumed.
        val batch = object : BatchDownloadControl {
            override suspend fun replacePendingBatch(episodeNums: List<Int>) = Unit
            override suspend fun retryClaimedBatchPart(partId: Long): Boolean = true
        }
        DownloadTaskController(batch, manager).resume(partId)
        assertEquals("WAITING_CREDENTIAL", dao.getPart(partId)?.status)
    }

    @After
    fun tearDown() {
        // Cancels downloads first, so nothing uses the client or the database after they close.
        scope.cancel()
        client.close()
        db.close()
    }
}
