/*
 * Serves Media3 reads of a whole non-HLS file by cutting it into fixed-size chunks and holding
 * exactly one chunk in memory. open resolves the file length, clamps the requested range and sends
 * a prefetch window. read copies bytes from the current chunk and calls loadChunk whenever the
 * read position leaves it. loadChunk tries the P2P channel first; otherwise it reads the chunk
 * from a sequential origin stream and puts it into the channel. File length and the last playhead
 * chunk live in the factory, shared by every source it creates. The factory's upstream decides
 * whether origin bytes come through Media3 or a raw HttpURLConnection. open must precede read, and
 * close releases the stream and the chunk.
 */
package com.garlenex.player.p2p

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 字节区间 P2P DataSource —— 直接读取媒体文件 (非 HLS) 时挂载。
 *
 * 按 chunkSize 切片, chunk 索引 `idx = offset / chunkSize`。读取某片时:
 *  1. P2P HIT (channel.get(idx) != null): 直接使用命中数据; 若此时开着回源流则将其关闭。
 *  2. P2P MISS: 从源站 Range 流顺序读满该片, 并 `channel.put(idx)` 写入 P2P。
 *
 * **拥有一段顺序源站流**: MISS 时若流开着且片起点正好在流当前位置就直接续读;
 * 仅在首次/位置不衔接时才重新打开源站流。有 shared.upstream 时经它取流, 否则用裸 HTTP。
 */
@UnstableApi
internal class P2pByteRangeDataSource(
    private val originUrl: String,
    private val channel: P2pChannelHandle?,
    private val chunkSize: Long,
    /** 同一工厂下各 DataSource 共享的状态: 文件总长、上次播放头、upstream。 */
    private val shared: P2pByteRangeDataSourceFactory,
    private val log: (String) -> Unit,
) : DataSource {

    private val listeners = mutableListOf<TransferListener>()

    private var openedUri: Uri? = null
    private var openedSpec: DataSpec? = null
    /**
     * readPos and endPos are absolute file offsets; endPos is exclusive.
     */
    private var readPos = 0L
    private var endPos = 0L

    // 当前持有的一片数据及其在文件中的起始字节位置
    private var chunk: ByteArray = EMPTY
    /**
     * With EMPTY and -1, the check in read sees readPos >= -1 + 0 on the first call, so that call
     * always loads a chunk.
     */
    private var chunkStart = -1L

    // 顺序源站流 (P2P MISS 时流式读源站; 仅当位置衔接 streamPos 时复用)
    private var upstreamDs: DataSource? = null   // shared.upstream 时的源站流 DS
    private var stream: InputStream? = null      // shared.upstream 为空时的裸 HTTP 流
    private var conn: HttpURLConnection? = null
    /**
     * After a chunk is read from origin, this equals the start of the next chunk, which lets a
     * sequential MISS reuse the open stream.
     */
    private var streamPos = -1L                  // 当前顺序流已吐出到的字节位置

    override fun addTransferListener(transferListener: TransferListener) {
        listeners += transferListener
    }

    override fun open(dataSpec: DataSpec): Long {
        openedUri = dataSpec.uri
        openedSpec = dataSpec
        for (l in listeners) l.onTransferInitializing(this, dataSpec, true)
        for (l in listeners) l.onTransferStart(this, dataSpec, true)
        val total = ensureTotal()
        readPos = dataSpec.position
        // A position equal to the total is allowed; it yields length 0, and read then returns end
        // of input at once.
        if (readPos > total) throw IOException("position ${dataSpec.position} > total $total")
        // Example: position 100, length 50, total 120 gives endPos 120, so open returns 20.
        endPos = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            (readPos + dataSpec.length).coerceAtMost(total)
        } else {
            total
        }
        // 打开时强制下发一次预取窗口。
        val startIdx = (readPos / chunkSize).toInt()
        planWant(startIdx, force = true)
        return endPos - readPos
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (readPos >= endPos) return C.RESULT_END_OF_INPUT

        // 读位置不在当前持有的片内时换片
        if (readPos < chunkStart || readPos >= chunkStart + chunk.size) {
            loadChunk(readPos / chunkSize)
        }

        val chunkOff = (readPos - chunkStart).toInt()
        // Example: with a 1,048,576-byte chunk, chunkOff 1,048,000 and length 4096, only 576 bytes
        // are copied; the next read loads the following chunk.
        val toCopy = minOf(length.toLong(), chunk.size.toLong() - chunkOff, endPos - readPos).toInt()
        System.arraycopy(chunk, chunkOff, buffer, offset, toCopy)
        readPos += toCopy
        openedSpec?.let { s -> for (l in listeners) l.onBytesTransferred(this, s, true, toCopy) }
        return toCopy
    }

    override fun getUri(): Uri? = openedUri

    override fun close() {
        val spec = openedSpec
        // Clearing the spec first means a second close does not fire onTransferEnd again.
        openedSpec = null
        if (spec != null) for (l in listeners) l.onTransferEnd(this, spec, true)
        closeStream()
        // Dropping the chunk forces a reopened source to load from P2P or origin again.
        chunk = EMPTY
        chunkStart = -1L
    }

    /** 关闭源站流: upstream DS、裸流与 HTTP 连接, 并重置 streamPos。 */
    private fun closeStream() {
        runCatching { upstreamDs?.close() }
        upstreamDs = null
        try {
            stream?.close()
        } catch (_: Exception) {
        }
        conn?.disconnect()
        stream = null
        conn = null
        streamPos = -1L
    }

    /** 载入第 [chunkIndex] 片到 [chunk]: 先查 P2P, 未命中再从顺序源站流读满该片并写回 P2P。 */
    private fun loadChunk(chunkIndex: Long) {
        val idx = chunkIndex.toInt()
        planWant(idx, force = false)

        // With no channel, this is always a miss and every chunk comes from origin.
        val hit = channel?.get(idx)
        if (hit != null) {
            if (stream == null && upstreamDs == null) {
                log("chunk #$chunkIndex HIT  (${hit.size} B, P2P/缓存)")
            } else {
                log("chunk #$chunkIndex HIT → 掐掉回源流")
                // The stream is closed because a hit does not advance streamPos; any later miss
                // must reopen at its own offset anyway.
                closeStream()
            }
            chunk = hit
            chunkStart = chunkIndex * chunkSize
            return
        }

        val start = chunkIndex * chunkSize
        // The last chunk is shorter. Example: total 2,500,000 with 1 MiB chunks gives chunk 2 a
        // start of 2,097,152 and a length of 402,848.
        val len = minOf(chunkSize, shared.totalLength - start).toInt()
        // A seek, or a HIT in between, breaks alignment and forces a new Range request.
        if ((stream == null && upstreamDs == null) || streamPos != start) {
            closeStream()
            openStream(start)
        }

        val data = ByteArray(len)
        try {
            val ds = upstreamDs
            if (ds != null) {
                readFullyFrom(ds, data)
            } else {
                readFully(stream!!, data)
            }
        } catch (e: IOException) {
            // The chunk and chunkStart stay unchanged, so the next read retries this chunk and
            // reopens the stream.
            closeStream()
            throw e
        }
        streamPos += len
        // Data is put only after the whole chunk has been read, so P2P never receives a partial
        // chunk.
        channel?.put(idx, data)
        log("chunk #$chunkIndex MISS → origin ($len B, 流式)")
        chunk = data
        chunkStart = start
    }

    /**
     * Loops because a single read may return fewer bytes than asked; end of stream before the
     * buffer is full raises IOException.
     */
    private fun readFully(input: InputStream, dst: ByteArray) {
        var pos = 0
        while (pos < dst.size) {
            val n = input.read(dst, pos, dst.size - pos)
            if (n < 0) throw IOException("回源流提前结束 ($pos/${dst.size})")
            pos += n
        }
    }

    private fun readFullyFrom(source: DataSource, dst: ByteArray) {
        var pos = 0
        while (pos < dst.size) {
            val n = source.read(dst, pos, dst.size - pos)
            if (n == C.RESULT_END_OF_INPUT) throw IOException("回源流提前结束 ($pos/${dst.size})")
            pos += n
        }
    }

    /** 从源站在 [chunkStart] 处打开 HTTP 流 (有 shared.upstream 时经它打开)。 */
    private fun openStream(chunkStart: Long) {
        shared.upstream?.let { up ->
            val ds = up.createDataSource()
            try {
                // Opens from chunkStart to the end of the file, so consecutive misses keep reading
                // one connection.
                ds.open(DataSpec(Uri.parse(originUrl), chunkStart, C.LENGTH_UNSET.toLong()))
            } catch (e: IOException) {
                runCatching { ds.close() }
                throw e
            }
            upstreamDs = ds
            stream = null
            conn = null
            streamPos = chunkStart
            return
        }
        val c = (URL(originUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Range", "bytes=$chunkStart-")
        }
        val code = try {
            c.responseCode
        } catch (e: IOException) {
            c.disconnect()
            throw e
        }
        // Only 206 is accepted; a 200 would start at byte 0 and misalign the data with chunkStart.
        if (code != 206) {
            c.disconnect()
            throw IOException("源站 Range 响应异常: HTTP $code")
        }
        conn = c
        stream = c.inputStream
        streamPos = chunkStart
    }

    /**
     * The length is cached in the factory, with -1 meaning unknown, so only the first open of each
     * factory probes origin.
     */
    private fun ensureTotal(): Long {
        val known = shared.totalLength
        if (known >= 0) return known
        shared.upstream?.let { up ->
            val ds = up.createDataSource()
            try {
                val len = ds.open(DataSpec(Uri.parse(originUrl)))
                // A non-positive length, including C.LENGTH_UNSET, is rejected because chunk
                // boundaries need the real total.
                if (len <= 0) throw IOException("源站未给出长度, 断点续传无从分片: $originUrl")
                shared.totalLength = len
                log("文件总长 $len B = ${(len + chunkSize - 1) / chunkSize} 片")
                return len
            } finally {
                runCatching { ds.close() }
            }
        }
        // 纯 origin 模式: 裸 HttpURLConnection 探测文件总长
        val c = (URL(originUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 20000
            setRequestProperty("Range", "bytes=0-0")
        }
        try {
            val cr = c.getHeaderField("Content-Range")
                ?: throw IOException("源站不支持 Range(无 Content-Range,断点续传必需): $originUrl")
            // For a header such as "bytes 0-0/12345", this gives 12345; a "*" total fails to parse
            // and throws.
            val total = cr.substringAfterLast('/').toLongOrNull()
                ?: throw IOException("Content-Range 不可解析: $cr")
            shared.totalLength = total
            log("文件总长 $total B = ${(total + chunkSize - 1) / chunkSize} 片")
            return total
        } finally {
            c.disconnect()
        }
    }

    /**
     * 按播放头 [targetChunk] 向 P2P 下发想要的片:
     *  - 强制 ([force]) 或播放头跳变: 整体下发 +3..+10 (不越过末片) 的 want 窗口。
     *  - 顺序前进一片: 只增量补 +10 那一片。
     *  - 播放头未变: 不下发。
     */
    private fun planWant(targetChunk: Int, force: Boolean) {
        val ch = channel ?: return
        // Ceiling division: a total of 2,500,000 with 1 MiB chunks gives 3 chunks.
        val totalChunks = ((shared.totalLength + chunkSize - 1) / chunkSize).toInt()
        val lastHead = shared.lastHead
        // The head is saved before any early return, so the next call compares against this chunk
        // even when nothing is sent.
        shared.lastHead = targetChunk
        if (!force && targetChunk == lastHead) return
        // Example: a head move from 5 to 6 adds only chunk 16, while 5 to 9 or a forced call sends
        // chunks 12 to 19.
        if (force || targetChunk != lastHead + 1) {
            val wantStart = targetChunk + 3
            val wantEnd = ((targetChunk + 10).coerceAtMost(totalChunks - 1))
            // Example: 3 chunks with target 0 give start 3 and end 2, so an empty list is still
            // sent.
            val wantList = if (wantStart <= wantEnd) (wantStart..wantEnd).toList() else emptyList()
            ch.setWant(wantList)
            return
        }
        val ahead = targetChunk + 10
        if (ahead < totalChunks) {
            ch.want(listOf(ahead))
        }
    }

    companion object {
        private val EMPTY = ByteArray(0)
    }
}

/**
 * 建 [P2pByteRangeDataSource]，并持有各 DataSource 共享的状态：文件总长（未知为 -1）、上次播放头。
 * [upstream] 非空时回源经它取流。
 */
@UnstableApi
internal class P2pByteRangeDataSourceFactory(
    private val originUrl: String,
    private val channel: P2pChannelHandle?,
    private val chunkSize: Long,
    private val log: (String) -> Unit,
    val upstream: DataSource.Factory? = null,
) : DataSource.Factory {
    /**
     * Volatile makes each update visible to every source created by this factory, whatever thread
     * it runs on.
     */
    @Volatile var totalLength: Long = -1L
    @Volatile var lastHead: Int = -1

    override fun createDataSource(): DataSource =
        P2pByteRangeDataSource(originUrl, channel, chunkSize, this, log)
}
