/*
 * Downloads one segment with a blocking HttpURLConnection on Dispatchers.IO and returns the whole
 * body; the connection is disconnected on every path.
 */
package com.garlenex.player.offline

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 离线分片下载器：在 IO 线程按 URL 取回一个加密分片的字节。[videoDir] 为该视频的离线目录。
 */
internal class ChannelFlowDownloader(private val videoDir: File) {
    suspend fun downloadSingleSegment(url: String): ByteArray = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            val code = conn.responseCode
            // The status is read first, so an error answer throws without its body being read.
            if (code !in 200..299) throw IOException("Segment download failed: HTTP $code")
            conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
}
