/*
 * Serves HLS playlists and segments from whole in-memory byte arrays: open resolves the URI to
 * bytes, and read copies slices out until they run out. A playlist fetch registers segment URL →
 * index entries on the shared factory. Later segment opens from any data source of that factory
 * look up the index, move the neighbour prefetch window, and try the P2P channel before the
 * origin. The segment map, segment count and last head are shared through the factory; each
 * instance keeps only its current buffer and cursor.
 */
package com.garlenex.player.p2p

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import com.garlenex.player.engine.GarlenexFallbackDataSourceFactory
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * HLS/HTTP 数据源：按 URL 路由 —— 段命中 P2P 则直接出字节，否则源站拉取。playlist 经
 * [parsePlaylist] 解析后，段 URL → 段序号的映射登记在 [P2pHlsDataSourceFactory] 上，
 * 之后的段请求据此查 [P2pChannelHandle.get]。
 *
 * **通道可能为 null**：此时跳过邻居预取 [P2pChannelHandle.want] / [P2pChannelHandle.setWant]、
 * [P2pChannelHandle.get] 与 [P2pChannelHandle.put]，每段都走源站。
 *
 * **Fallback 跳段**：[P2pHlsDataSourceFactory.upstream] 为 [GarlenexFallbackDataSourceFactory] 时，
 * P2P 命中的段会经 [GarlenexFallbackDataSourceFactory.noteSegmentDelivered] 记一次交付；当前 loader
 * 上有待处理的 skip 时，源站拉到的段**不**经 [P2pChannelHandle.put] 回灌。
 */
@UnstableApi
class P2pHlsDataSource(
    private val channel: P2pChannelHandle?,
    private val playlistUrl: String,
    private val shared: P2pHlsDataSourceFactory,
    private val log: (String) -> Unit,
) : DataSource {
    private var openedUri: Uri? = null
    private var openedSpec: DataSpec? = null
    /**
     * Holds the response after range trimming; read copies from pos, and remaining counts unread
     * bytes, so pos + remaining equals data.size between calls.
     */
    private var data: ByteArray = EMPTY
    private var pos = 0
    private var remaining = 0
    private val listeners = ArrayList<TransferListener>()

    /** Non-null only when [P2pHlsDataSourceFactory.upstream] is a [GarlenexFallbackDataSourceFactory]. */
    private val skipTracker: GarlenexFallbackDataSourceFactory? =
        shared.upstream as? GarlenexFallbackDataSourceFactory

    /** 源站拉取：有 [P2pHlsDataSourceFactory.upstream] 走它，否则 java.net 直连。 */
    private fun httpGet(url: String): ByteArray {
        val up = shared.upstream
        if (up != null) return upstreamGet(up, url)

        // Direct origin path with 15 s connect and 20 s read timeouts; the whole body is buffered
        // in memory before returning.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.instanceFollowRedirects = true
        return try {
            conn.inputStream.use { ins ->
                val baos = java.io.ByteArrayOutputStream(64 * 1024)
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    baos.write(buf, 0, n)
                }
                baos.toByteArray()
            }
        } finally {
            // Disconnecting in finally releases the connection even when reading throws.
            conn.disconnect()
        }
    }

    /** 用 [DataSource.Factory] 新建的 DataSource 拉全字节。 */
    private fun upstreamGet(factory: DataSource.Factory, url: String): ByteArray {
        val ds = factory.createDataSource()
        // The returned length only sizes the initial buffer; C.LENGTH_UNSET is negative, so it
        // falls back to 64 KiB, and reading still runs to RESULT_END_OF_INPUT.
        return try {
            val len = ds.open(DataSpec(Uri.parse(url)))
            val baos = java.io.ByteArrayOutputStream(if (len > 0) len.toInt() else 64 * 1024)
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ds.read(buf, 0, buf.size)
                if (n == C.RESULT_END_OF_INPUT) break
                baos.write(buf, 0, n)
            }
            baos.toByteArray()
        } finally {
            // runCatching stops a close failure from replacing the bytes already read or an
            // earlier read exception.
            runCatching { ds.close() }
        }
    }

    /**
     * 解析 manifest，登记段 URL → 段序号映射，并更新段总数。
     *
     * 映射表写入 [shared] 而非本实例，同一 factory 建出的其它 dataSource 也能查到。
     */
    private fun parsePlaylist(playlistUrl: String, bytes: ByteArray) {
        // Only URI lines preceded by #EXTINF are counted. A segment's index is its media sequence
        // number: the first gets #EXT-X-MEDIA-SEQUENCE (0 without it), the next one more, and so
        // on, so a refreshed live window keeps each segment's index.
        var idx = 0
        var pendingInf = false
        for (line in String(bytes).split('\n')) {
            val t = line.trim()
            when {
                t.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> idx = t.substringAfter(':').trim().toIntOrNull() ?: idx
                t.startsWith("#EXTINF") -> pendingInf = true
                t.isEmpty() || t.startsWith("#") -> { /* tag / comment */ }
                else -> if (pendingInf) {
                    // Indices are the channel's piece numbers for one rendition: the first media
                    // playlist parsed owns them, and another rendition's segments stay unnumbered
                    // and go to the origin.
                    if (shared.indexedPlaylistUrl == null) shared.indexedPlaylistUrl = playlistUrl
                    if (shared.indexedPlaylistUrl != playlistUrl) return
                    val abs = try {
                        URI(playlistUrl).resolve(t).toString()
                    } catch (e: Exception) {
                        t
                    }
                    // Entries are only added or overwritten, never removed.
                    shared.urlToIdx[abs] = idx++
                    pendingInf = false
                }
            }
        }
        // A playlist with no #EXTINF segments leaves the previous count untouched instead of
        // resetting it to zero.
        if (idx > 0) shared.segCount = idx
        log("playlist 解析:$idx 段")
    }

    /**
     * 按当前段号刷新邻居侧预取窗。与上次段号相同不改窗；连续递增（顺序播放）时只补前沿
     * `segIdx+10` 一段（已覆盖到清单尾则不补）；其它跳变（seek 等）用 [P2pChannelHandle.setWant]
     * 整窗重设为 `[segIdx+3, segIdx+10]`（不超过最后一段）。
     */
    private fun planWant(segIdx: Int) {
        val ch = channel ?: return
        val n = shared.segCount
        val last = shared.lastHead
        // The head is recorded before the comparisons, so every call, including an early return,
        // becomes the next baseline.
        shared.lastHead = segIdx
        if (segIdx == last) return // 重拉（重试/校验）不改窗
        if (segIdx == last + 1) {
            val far = segIdx + 10
            // With last=4, segIdx=5: far=15; n=100 → want([15]); n=12 → return; n=0 (count
            // unknown) → nothing is requested.
            if (n in 1..far) return // 区间已覆盖到清单尾，不外推
            if (far < n) ch.want(listOf(far)) // 顺序播放：只补前沿一段
        } else {
            // A jump to segIdx=40 with n=45 gives lo=43, hi=min(50,44)=44 → setWant([43,44]);
            // segIdx=44 gives lo=47 > hi → an empty window.
            val lo = segIdx + 3
            val hi = Math.min(segIdx + 10, if (n > 0) n - 1 else Int.MAX_VALUE)
            ch.setWant(if (lo <= hi) (lo..hi).toList() else emptyList())
        }
    }

    /**
     * 解析字节：playlist → 源站拉取并解析映射后直接返回字节；已登记 URL → P2P get（命中直接出），
     * miss → 源站拉完经 [P2pChannelHandle.put] 回灌；未登记 → 源站直拉。
     */
    private fun resolveBytes(url: String): ByteArray {
        // A request counts as a playlist if it is the configured URL or its path, ignoring the
        // query, ends with .m3u8.
        if (url == playlistUrl || url.substringBefore('?').endsWith(".m3u8")) {
            val bytes = httpGet(url)
            parsePlaylist(url, bytes) // 解析并登记段映射
            return bytes
        }
        // The lookup is by exact string, so a URL differing only in query or form from the
        // resolved entry goes to the origin without P2P.
        val segIdx = shared.urlToIdx[url] ?: return httpGet(url) // 非段（init/key/ad）
        planWant(segIdx) // 按当前段号刷新预取窗
        val hit = channel?.get(segIdx)
        return if (hit != null) {
            val cdnBytes = hit.size
            log("seg #$segIdx HIT  ($cdnBytes B, P2P/缓存)")
            // P2P 命中：记一次段交付
            skipTracker?.noteSegmentDelivered()
            hit
        } else {
            val segBytes = httpGet(url)     // 源站拉取；通道为 null 时每段都走这
            // 非空则回灌；有 pending skip 时不回灌。无通道时 put 不可达。
            if (segBytes.isNotEmpty() && (skipTracker == null || !skipTracker.hasPendingSkipsOnCurrentLoader())) {
                channel?.put(segIdx, segBytes)
            }
            val cdnBytes = segBytes.size
            log("seg #$segIdx MISS → origin ($cdnBytes B)")
            segBytes
        }
    }

    override fun open(dataSpec: DataSpec): Long {
        openedUri = dataSpec.uri
        openedSpec = dataSpec
        for (l in listeners) l.onTransferInitializing(this, dataSpec, true)
        for (l in listeners) l.onTransferStart(this, dataSpec, true)
        val bytes = resolveBytes(dataSpec.uri.toString())

        // 应用请求范围（ExoPlayer 可能传 range；多数为无 range 全量）
        val pos = dataSpec.position.toInt().coerceIn(0, bytes.size)
        // For example, position 100 and length 50 on 1000 bytes keep bytes 100–149; a position
        // past the end clamps to an empty buffer and returns 0.
        val end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) bytes.size
                  else (pos + dataSpec.length.toInt()).coerceAtMost(bytes.size)
        // A full-range request reuses the array without copying.
        data = if (pos == 0 && end == bytes.size) bytes else bytes.copyOfRange(pos, end)
        this.pos = 0
        remaining = data.size
        return remaining.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (remaining == 0) return C.RESULT_END_OF_INPUT
        val n = Math.min(length, remaining)
        System.arraycopy(data, pos, buffer, offset, n)
        pos += n
        remaining -= n
        openedSpec?.let { s -> for (l in listeners) l.onBytesTransferred(this, s, true, n) }
        return n
    }

    /**
     * Stays set after close until the next open.
     */
    override fun getUri(): Uri? = openedUri

    override fun close() {
        val spec = openedSpec
        openedSpec = null
        if (spec != null) for (l in listeners) l.onTransferEnd(this, spec, true)
        data = EMPTY
        pos = 0
        remaining = 0
    }

    override fun addTransferListener(transferListener: TransferListener) {
        listeners.add(transferListener)
    }

    companion object {
        private val EMPTY = ByteArray(0)
    }
}

/**
 * 建 [P2pHlsDataSource]，并持有同一播放列表下各 DataSource 共享的状态：段 URL → 段序号、段总数、上次播放头。
 * [upstream] 非空时源站字节经它拉取。
 */
@UnstableApi
class P2pHlsDataSourceFactory(
    private val channel: P2pChannelHandle?,
    private val playlistUrl: String,
    private val log: (String) -> Unit,
    val upstream: DataSource.Factory? = null,
) : DataSource.Factory {
    val urlToIdx: MutableMap<String, Int> = java.util.concurrent.ConcurrentHashMap()
    @Volatile var segCount: Int = 0
    @Volatile var lastHead: Int = -1
    /** The media playlist whose segments hold the indices; null until one is parsed. */
    @Volatile var indexedPlaylistUrl: String? = null

    override fun createDataSource(): DataSource = P2pHlsDataSource(channel, playlistUrl, this, log)
}
