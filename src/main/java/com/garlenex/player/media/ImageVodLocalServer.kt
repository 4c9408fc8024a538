/*
 * Runs a small blocking HTTP/1.1 server on a system-chosen loopback port. One daemon thread
 * accepts connections and gives each socket its own daemon thread, which reads the request line.
 * That thread answers the playlist path with an HLS VOD playlist built from the manifest, and
 * answers seg/i.ts with chunk i fetched, sliced and decoded. Every reply closes its connection;
 * close sets the flag and closes the server socket, which ends the accept loop.
 */
package com.garlenex.player.media

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import kotlin.math.ceil

/**
 * Serves an image VOD to the kernel as HLS on the loopback address: [playlistUrl] lists the
 * manifest's chunks as segments; each segment is fetched with [fetch], cut to the chunk's bytes
 * and decoded with the key chain [keys] gives. [p2pAllowed] and [p2pDomains] come from the ticket
 * for the kernel's P2P setup; [tag] names the server in its threads.
 */
class ImageVodLocalServer(
    private val manifest: ImageVodManifest,
    private val videoId: String,
    private val keys: () -> ImageVodChainKeys,
    private val fetch: (String) -> ByteArray,
    val p2pAllowed: Boolean,
    val p2pDomains: List<String>?,
    private val tag: String?,
) {
    /**
     * Port 0 lets the system pick a free port; binding to loopback keeps the server reachable only
     * from this device.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    @Volatile private var closed = false

    /** The HLS playlist of the video. */
    val playlistUrl: String = "http://127.0.0.1:${server.localPort}/$videoId/index.m3u8"

    /**
     * Started in init, so the server accepts connections as soon as the constructor returns.
     */
    init {
        Thread({ acceptLoop() }, "imagevod-${tag ?: videoId}").apply { isDaemon = true }.start()
    }

    fun close() {
        closed = true
        runCatching { server.close() }
    }

    private fun acceptLoop() {
        while (!closed) {
            val socket = try {
                server.accept()
            } catch (_: IOException) {
                break
            }
            Thread({ serve(socket) }, "imagevod-conn").apply { isDaemon = true }.start()
        }
    }

    private fun serve(socket: Socket) {
        // Any failure is swallowed; socket.use closes the socket in every case.
        runCatching {
            socket.use {
                val input = BufferedInputStream(it.getInputStream())
                val output = it.getOutputStream()
                // A missing request line means the client closed early, and nothing is written.
                val path = readRequestPath(input) ?: return@use
                when {
                    // Any path ending in /index.m3u8 gets this video's playlist, whatever id
                    // precedes it.
                    path.endsWith("/index.m3u8") -> reply(output, 200, "application/vnd.apple.mpegurl", playlist().toByteArray())
                    else -> {
                        // Takes the last path part up to its first dot, so seg/3.ts gives 3; a
                        // non-numeric name or an index past the chunks gives 404.
                        val index = path.substringAfterLast('/').substringBefore('.').toIntOrNull()
                        val chunk = index?.let { i -> manifest.chunks.getOrNull(i) }
                        if (chunk == null) {
                            reply(output, 404, "text/plain", ByteArray(0))
                        } else {
                            // A fetch or decode failure is answered with 502.
                            val body = runCatching { segment(chunk) }.getOrNull()
                            if (body == null) reply(output, 502, "text/plain", ByteArray(0))
                            else reply(output, 200, "video/mp2t", body)
                        }
                    }
                }
            }
        }
    }

    private fun playlist(): String {
        // The target duration is the longest chunk rounded up, at least 1: chunks of 4.2 and 5.1
        // seconds give 6.
        val target = ceil(manifest.chunks.maxOfOrNull { it.durationSec } ?: 0.0).toInt().coerceAtLeast(1)
        val out = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$target\n#EXT-X-MEDIA-SEQUENCE:0\n")
        manifest.chunks.forEachIndexed { i, chunk ->
            out.append("#EXTINF:").append(String.format(Locale.ROOT, "%.3f", chunk.durationSec)).append(",\n")
            // The relative URI resolves against the playlist URL to seg/i.ts, which serve maps
            // back to chunk i.
            out.append("seg/").append(i).append(".ts\n")
        }
        out.append("#EXT-X-ENDLIST\n")
        return out.toString()
    }

    /** The chunk's bytes within what its url answers (all of it when the length is unset), decoded. */
    private fun segment(chunk: ImageVodChunk): ByteArray {
        val raw = fetch(chunk.url)
        // Slices only when l is positive and o to o+l lies inside the reply: o 100 and l 50 on a
        // 1000-byte reply take bytes 100 to 149; otherwise the whole reply is decoded.
        val body = if (chunk.l > 0 && chunk.o >= 0 && chunk.o + chunk.l <= raw.size) raw.copyOfRange(chunk.o, chunk.o + chunk.l) else raw
        // The key chain is asked for anew on each segment.
        val chain = keys()
        return GarlenexMediaDecoder.vodChunk(body, chunk.mode, chunk.hsz, chunk.algorithmIds.toIntArray(), chain.keys)
    }

    /**
     * Discards the headers up to the blank line and returns the second field: "GET /v/seg/2.ts
     * HTTP/1.1" gives "/v/seg/2.ts".
     */
    private fun readRequestPath(input: InputStream): String? {
        val first = readLine(input) ?: return null
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
        }
        return first.split(' ').getOrNull(1)
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            // At end of stream, returns the partial line, or null if nothing was read.
            if (b < 0) return if (line.isEmpty()) null else line.toString()
            if (b == '\n'.code) return line.toString().trimEnd('\r')
            // Each byte becomes one char, so only ASCII request lines come through intact.
            line.append(b.toChar())
        }
    }

    private fun reply(output: OutputStream, status: Int, type: String, body: ByteArray) {
        // Only 200, 404 and 502 are passed here, so any other status reads as Bad Gateway.
        val reason = when (status) { 200 -> "OK"; 404 -> "Not Found"; else -> "Bad Gateway" }
        output.write("HTTP/1.1 $status $reason\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
        output.write(body)
        output.flush()
    }
}
