/*
 * Serves an HLS playlist and its MPEG-TS segments over HTTP on a loopback socket with an OS-chosen
 * port, closing each connection after one response. start opens the socket and hands an accept
 * loop to a four-thread pool, and each accepted connection is then handled on that same pool. A
 * request must carry the per-instance token prefix before it is routed to the playlist or to a
 * segment. In offline mode the playlist uses a stored count with fixed durations, and segments are
 * read from numbered files and decrypted. Otherwise durations come from the segment list, and
 * bytes come from the cache or, on a miss, from the callback, whose result is then cached.
 */
package com.garlenex.player.zqmf

import com.garlenex.player.internal.drm.VideoKey
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * In-process loopback HTTP server that serves an HLS playlist and its segments to the player.
 *
 * Two modes:
 * - **Online**: segments come from [ZqmfSegmentCache], or from [onSegmentMiss] on a cache miss.
 * - **Offline**: encrypted segment files are read from local storage and decrypted per request.
 */
class ZqmfLocalServer(
    private val segments: List<ZqmSegment>,
    private val cache: ZqmfSegmentCache,
    private val onSegmentMiss: ((Int) -> ByteArray?)?
) {
    private var serverSocket: ServerSocket? = null
    /**
     * The accept loop holds one of the four threads while the server runs, so at most three
     * requests are handled at once; daemon threads do not keep the JVM alive.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(4) { r ->
        Thread(r, "zqmf-server").apply { isDaemon = true }
    }
    private val running = AtomicBoolean(false)
    /**
     * Sixteen random hex characters; every request path must start with them, so a URL from
     * another server instance gets a 403.
     */
    private val sessionToken = UUID.randomUUID().toString().replace("-", "").substring(0, 16)

    /**
     * Reads 0 until start has bound the socket.
     */
    val port: Int get() = serverSocket?.localPort ?: 0

    /** Offline mode fields. */
    @Volatile private var offlineMode = false
    private var offlineDir: File? = null
    private var offlineVideoKey: VideoKey? = null
    /**
     * Only read in offline mode, where both the playlist length and the segment range check use
     * it.
     */
    private var offlineSegmentCount = 0

    fun start() {
        serverSocket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        running.set(true)
        executor.submit { acceptLoop() }
    }

    /**
     * Start in offline mode, serving [offlineSegmentCount] encrypted segment files
     * from [localDir], decrypted with [videoKey].
     */
    fun startOffline(zqmData: ByteArray, localDir: File, videoKey: VideoKey, offlineSegmentCount: Int) {
        // The fields are set before start so that the first request already sees offline mode.
        offlineMode = true
        offlineDir = localDir
        offlineVideoKey = videoKey
        this.offlineSegmentCount = offlineSegmentCount
        start()
    }

    fun stop() {
        // Clearing running first makes the accept loop exit when closing the socket makes accept
        // throw, instead of retrying.
        running.set(false)
        offlineMode = false
        offlineVideoKey = null
        offlineDir = null
        serverSocket?.close()
        executor.shutdownNow()
    }

    fun getPlaylistUrl(): String = "http://127.0.0.1:$port/$sessionToken/playlist.m3u8"

    private fun acceptLoop() {
        while (running.get()) {
            try {
                val socket = serverSocket?.accept() ?: break
                executor.submit { handleRequest(socket) }
            } catch (e: Exception) {
                // While still running, a failed accept is ignored and the loop waits for the next
                // connection.
                if (!running.get()) break
            }
        }
    }

    private fun handleRequest(socket: Socket) {
        try {
            // A 10 s read timeout stops a silent client from holding a pool thread forever; the
            // timeout exception is swallowed below.
            socket.soTimeout = 10000
            val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            val requestLine = reader.readLine() ?: return

            // Read and discard remaining headers
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isBlank()) break
            }

            // For example, "GET /<token>/segment/3 HTTP/1.1" yields the path "/<token>/segment/3";
            // the method itself is never checked.
            val parts = requestLine.split(" ")
            if (parts.size < 2) return
            val path = parts[1]

            val tokenPrefix = "/$sessionToken/"
            if (!path.startsWith(tokenPrefix)) {
                sendResponse(socket, 403, "text/plain", "Forbidden".toByteArray())
                return
            }

            val route = path.removePrefix(tokenPrefix)
            when {
                route == "playlist.m3u8" -> servePlaylist(socket)
                route.startsWith("segment/") -> serveSegment(socket, route)
                else -> sendResponse(socket, 404, "text/plain", "Not Found".toByteArray())
            }
        } catch (_: Exception) {
            // Connection reset, timeout, etc. — ignore
        } finally {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    private fun sendResponse(socket: Socket, statusCode: Int, contentType: String, body: ByteArray) {
        val out = socket.getOutputStream()
        val statusText = when (statusCode) {
            200 -> "OK"; 403 -> "Forbidden"; 404 -> "Not Found"; 500 -> "Internal Server Error"
            else -> "Error"
        }

        // Content-Length together with Connection: close tells the client the full body size and
        // that no further request follows on this socket.
        val header = "HTTP/1.1 $statusCode $statusText\r\nContent-Type: $contentType\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
        out.write(header.toByteArray())
        out.write(body)
        out.flush()
    }

    private fun servePlaylist(socket: Socket) {
        val playlist = buildString {
            appendLine("#EXTM3U")
            appendLine("#EXT-X-VERSION:3")

            if (offlineMode) {
                // Offline mode: use stored segment count
                appendLine("#EXT-X-TARGETDURATION:11")
                appendLine("#EXT-X-MEDIA-SEQUENCE:0")
                // Every offline segment is listed as 10.0 s, under a target duration of 11.
                for (index in 0 until offlineSegmentCount) {
                    appendLine("#EXTINF:10.0,")
                    appendLine("http://127.0.0.1:$port/$sessionToken/segment/$index")
                }
            } else {
                // Online mode: use provided ZqmSegment list
                val maxDuration = segments.maxOfOrNull { it.durationMs / 1000.0 } ?: 10.0
                appendLine("#EXT-X-TARGETDURATION:${maxDuration.toInt() + 1}")
                appendLine("#EXT-X-MEDIA-SEQUENCE:0")
                for ((index, segment) in segments.withIndex()) {
                    val duration = segment.durationMs / 1000.0
                    // Locale.US keeps a dot as the decimal separator, writing 9.8 rather than 9,8.
                    appendLine("#EXTINF:${String.format(Locale.US, "%.1f", duration)},")
                    appendLine("http://127.0.0.1:$port/$sessionToken/segment/$index")
                }
            }
            // ENDLIST marks the playlist as complete, so the player does not reload it.
            appendLine("#EXT-X-ENDLIST")
        }

        sendResponse(socket, 200, "application/vnd.apple.mpegurl", playlist.toByteArray())
    }

    private fun serveSegment(socket: Socket, route: String) {
        val indexStr = route.removePrefix("segment/")
        // A non-numeric suffix gives null, which the range checks below turn into a 404.
        val index = indexStr.toIntOrNull()

        if (offlineMode) {
            if (index == null || index < 0 || index >= offlineSegmentCount) {
                sendResponse(socket, 404, "text/plain", "Invalid segment".toByteArray())
                return
            }

            // Read encrypted segment from local storage, decrypt, serve
            val encFile = File(offlineDir, "s${String.format("%03d", index)}.dat")
            if (!encFile.exists()) {
                sendResponse(socket, 404, "text/plain", "Segment not available".toByteArray())
                return
            }

            // The key is copied to a local once because stop can null the field from another
            // thread.
            val videoKey = offlineVideoKey
            if (videoKey == null) {
                sendResponse(socket, 403, "text/plain", "No key".toByteArray())
                return
            }

            try {
                val encrypted = encFile.readBytes()
                val result = ZqsDecryptor.decrypt(encrypted, videoKey)
                sendResponse(socket, 200, "video/mp2t", result.data)
            } catch (e: Exception) {
                sendResponse(socket, 500, "text/plain", "Decrypt failed".toByteArray())
            }
            return
        }

        if (index == null || index < 0 || index >= segments.size) {
            sendResponse(socket, 404, "text/plain", "Invalid segment".toByteArray())
            return
        }

        // cache.get also marks this index as most recently used.
        var data = cache.get(index)
        if (data == null) {
            // The callback runs on the request thread, so the response waits for it; a null result
            // or a missing callback ends in a 404.
            val fetched = onSegmentMiss?.invoke(index)
            if (fetched != null) {
                // Storing the segment may evict the least recently used entry.
                cache.put(index, fetched)
                data = fetched
            }
        }

        if (data != null) {
            sendResponse(socket, 200, "video/mp2t", data)
        } else {
            sendResponse(socket, 404, "text/plain", "Segment not available".toByteArray())
        }
    }
}
