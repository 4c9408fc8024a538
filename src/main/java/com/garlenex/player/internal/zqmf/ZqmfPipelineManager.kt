/*
 * Keeps the ZQMF online resources of one session: a cache of decrypted segments and an optional
 * local server. fetchSegmentData downloads one segment, decrypts it with ZqsDecryptor and stores
 * the plaintext in the cache under its index. release stops the server and swaps in a new empty
 * cache.
 */
package com.garlenex.player.internal.zqmf

import com.garlenex.player.di.SdkContainer
import com.garlenex.player.internal.drm.VideoKey
import com.garlenex.player.zqmf.ZqmSegment
import com.garlenex.player.zqmf.ZqmfLocalServer
import com.garlenex.player.zqmf.ZqmfSegmentCache
import com.garlenex.player.zqmf.ZqsDecryptor
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * ZQMF 在线播放的资源：解密后的分片缓存与向引擎供片的本地服务器。[release] 停掉服务器并清空缓存。
 */
internal class ZqmfPipelineManager(val container: SdkContainer) {
    /**
     * release replaces the cache rather than clearing it, so read it through the manager each
     * time.
     */
    var cache = ZqmfSegmentCache()
        private set
    var server: ZqmfLocalServer? = null

    fun release() {
        server?.stop()
        server = null
        cache = ZqmfSegmentCache()
    }
}

/** 下载第 [segmentIndex] 片并解密，放入 [manager] 的缓存；下载或解密失败返回 null。 */
internal fun fetchSegmentData(
    manager: ZqmfPipelineManager,
    segment: ZqmSegment,
    key: VideoKey,
    segmentIndex: Int,
): ByteArray? = runCatching {
    val conn = URL(segment.url).openConnection() as HttpURLConnection
    val encrypted = try {
        conn.connectTimeout = 10_000
        conn.readTimeout = 20_000
        // A non-2xx status becomes an IOException, so runCatching logs it and the caller gets
        // null.
        if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
        conn.inputStream.use { it.readBytes() }
    } finally {
        // Runs whether reading succeeds or throws.
        conn.disconnect()
    }
    // Only a segment that decrypts is cached; a failed GCM check throws before put.
    ZqsDecryptor.decrypt(encrypted, key).data.also { manager.cache.put(segmentIndex, it) }
}.onFailure { manager.container.tracer.log("zqmf_segment_fetch_failed", "index=$segmentIndex ${it.javaClass.simpleName}") }
    .getOrNull()
