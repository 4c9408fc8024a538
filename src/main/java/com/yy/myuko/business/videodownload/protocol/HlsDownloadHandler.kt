/*
 * Downloads an HLS stream into a local directory as encrypted files. A master playlist is resolved
 * to its highest-bandwidth variant and ad segments are stripped; keys and segments are stored
 * through MediaCrypto, and last comes a rewritten local playlist naming only the kept files.
 * downloadHls decides from marker files, key contents and the byte checkpoint whether to resume at
 * the checkpoint segment or restart from zero. Each segment runs through attemptSegment's retry
 * round; one the source reports missing may be skipped after one address refresh, and skipped
 * indices are persisted for later resumes. The shared request headers map gains cookies set by
 * playlist responses.
 */
package com.yy.myuko.business.videodownload.protocol

import co.touchlab.kermit.Logger
import com.yy.myuko.business.videodownload.SourceAuthRejectedException
import com.yy.myuko.business.videodownload.StorageFullFailure
import com.yy.myuko.business.videodownload.downloadTraceLogger
import com.yy.myuko.component.ktor.SensitiveQueryParams
import com.yy.myuko.core.lang.hls.stripHlsAdSegments
import com.yy.myuko.core.platform.retryJitterMs
import com.yy.myuko.core.platform.thisLogger
import com.yy.myuko.feature.mediacrypto.MediaCrypto
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.client.statement.request
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.io.buffered
import kotlinx.io.readByteArray
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import java.util.concurrent.CancellationException

/**
 * True when a range body differs from the asked length because the server clipped it at end of
 * file: the Content-Range span must start at the requested offset, end at total-1 and match the
 * body length. E.g. asking 500 bytes at offset 1000 of a 1200-byte file, "bytes 1000-1199/1200"
 * with a 200-byte body passes.
 */
internal fun isRangeClampedToEof(
    requested: ByteRange,
    contentLength: Long,
    contentRange: String?,
): Boolean {
    // A missing header, a total of "*" or any unparsable number returns false; the "bytes" unit
    // prefix may be absent.
    val spec = contentRange?.trim()?.removePrefix("bytes")?.trim() ?: return false
    val slash = spec.indexOf('/')
    if (slash <= 0) return false
    val total = spec.substring(slash + 1).trim().toLongOrNull() ?: return false
    val span = spec.substring(0, slash)
    val dash = span.indexOf('-')
    // dash <= 0 also rejects a span with no start, such as "-500".
    if (dash <= 0) return false
    val first = span.substring(0, dash).trim().toLongOrNull() ?: return false
    val last = span.substring(dash + 1).trim().toLongOrNull() ?: return false
    return first == requested.offset &&
        last == total - 1 &&
        contentLength == last - first + 1
}

// An AES-128 key given as 32 ASCII hex characters is cut to its first 16 bytes.
internal fun normalizeNonStandardHlsKey(method: String?, rawKey: ByteArray): ByteArray {
    // A null or non-AES-128 method, or any length but 32, returns the key unchanged.
    if (!method.equals("AES-128", ignoreCase = true) || rawKey.size != 32) return rawKey
    val hexOnly = rawKey.all { byte ->
        val char = byte.toInt().toChar()
        char in '0'..'9' || char in 'a'..'f' || char in 'A'..'F'
    }
    // E.g. a 32-byte body made only of hex digit characters keeps bytes 0-15; a single non-hex
    // byte keeps all 32.
    return if (hexOnly) rawKey.copyOf(16) else rawKey
}

/** HLS 协议处理器：下载媒体清单、密钥与分片，并加密写入本地目录。 */
internal class HlsDownloadHandler(
    private val client: HttpClient,
    private val mediaCrypto: MediaCrypto
) : ProtocolHandler {
    private val logger: Logger = thisLogger()

    /**
     * Matches on content, where the first bytes start with #EXTM3U after leading whitespace, or on
     * the path's last segment ending in .m3u8 with query and fragment removed, so
     * ".../Index.M3U8?t=1" matches.
     */
    override suspend fun detect(probe: ContentProbe): Boolean =
        probe.headBytes.decodeToString(throwOnInvalidSequence = false).trimStart().startsWith("#EXTM3U") ||
            probe.finalUrl.substringBefore("?").substringBefore("#").substringAfterLast("/").endsWith(".m3u8", ignoreCase = true)
    /**
     * Cancellation is rethrown so a cancelled job is not reported as failed; every other
     * exception, from playlist, key or segment requests alike, becomes a resumable failure, and
     * non-resumable failures come only from downloadHls's own returns.
     */
    override suspend fun download(context: DownloadContext, onProgress: suspend (DownloadProgress) -> Unit): DownloadResult =
        try {
            downloadHls(context, onProgress)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            DownloadResult.Failed(error, true)
        }
    /**
     * A master playlist is followed to its highest-bandwidth variant (the first one on a tie);
     * headers is updated in place with cookies from both playlist responses.
     */
    internal suspend fun inspectSource(url: String, headers: MutableMap<String, String>): HlsSourceInspection {
        val (masterRaw, masterUrl) = fetchM3u8(client, url, headers)
        return when (val playlist = M3u8Parser.parse(masterRaw, masterUrl)) {
            is M3u8Playlist.Master -> {
                val variant = playlist.variants.maxByOrNull { candidate -> candidate.bandwidth }
                    ?: error("Master playlist has no variants")
                val (mediaRaw, mediaUrl) = fetchM3u8(client, variant.url, headers)
                inspectMediaWithoutAds(mediaRaw, mediaUrl, null)
            }
            is M3u8Playlist.Media -> inspectMediaWithoutAds(masterRaw, masterUrl, playlist)
        }
    }

    /** 剥离广告分片后解析媒体清单；没有广告且已有解析结果时直接复用该结果。 */
    private fun inspectMediaWithoutAds(rawM3u8: String, mediaUrl: String, fallback: M3u8Playlist.Media?): HlsSourceInspection {
        // A null strip result is treated as no ads: adCount becomes 0 and an already parsed
        // playlist is reused.
        val stripped = stripHlsAdSegments(rawM3u8) { uri -> resolveUrl(mediaUrl, uri) }.also { result ->
            if (result != null) downloadTraceLogger.d { "hls.adStrip ads=${result.adCount} adMs=${result.adDurationMs} mainMs=${result.mainDurationMs}" }
        }
        // Parses again only when ads were removed or nothing was parsed yet; a body that does not
        // parse as a media playlist fails.
        val media = if (stripped != null || fallback == null) {
            M3u8Parser.parse(stripped?.body ?: rawM3u8, mediaUrl) as? M3u8Playlist.Media
                ?: error("Variant playlist is not a media playlist")
        } else {
            fallback
        }
        return HlsSourceInspection(mediaUrl, media, adCount = stripped?.adCount ?: 0)
    }
    private suspend fun downloadHls(context: DownloadContext, onProgress: suspend (DownloadProgress) -> Unit): DownloadResult {
        // A mutable copy, so cookies set by playlist responses during inspectSource go with the
        // key and segment requests that follow.
        val requestHeaders = context.headers.toMutableMap()
        // With a pre-inspected source no playlist is fetched here, so no cookies are collected.
        val inspected = context.hlsSource ?: inspectSource(context.probe.finalUrl, requestHeaders)
        val inputMedia = inspected.playlist
        // An empty media playlist fails as non-resumable before any key or segment file is
        // written.
        if (inputMedia.segments.isEmpty()) return DownloadResult.Failed(IllegalStateException("HLS media playlist has no segments: ${SensitiveQueryParams.mask(inspected.mediaPlaylistUrl)}"), false)
        val adStripEnabled = inspected.adCount > 0
        val adStripExpected = HlsAdStripMarker.expected(inspected)
        // This is only checked when resuming, so a fresh download never counts as changed; a
        // resume whose earlier run stripped ads (its marker stands) is checked even when this
        // playlist has none to strip.
        val storedAdStrip = if (context.hlsResumeSegmentIndex > 0) HlsAdStripMarker.read(context.localDir) else null
        // E.g. resuming at segment 5 with a stored "v=1;segments=120;ads=3;..." while the playlist
        // now yields ads=2 sets this true; with no stored marker and no ads it stays false.
        val adStripChanged = (adStripEnabled || storedAdStrip != null) && context.hlsResumeSegmentIndex > 0 && storedAdStrip != adStripExpected
        val encryptedKeyNames = linkedMapOf<Int, String>()  // 密钥序号 → 本地加密文件名
        var keyChanged = false
        // Each key is fetched again on every run; on resume it is compared with the decrypted
        // stored copy, and any difference blocks resuming. The stored copy is then overwritten.
        inputMedia.keys.forEachIndexed { index, keyInfo ->
            val fileName = "key_$index.bin.enc"
            val keyPath = Path(context.localDir, fileName)
            // An unreadable stored key yields null, so that key is not compared.
            val persisted = if (context.hlsResumeSegmentIndex > 0) readPersistedKeyOrNull(keyPath) else null
            val downloadedKey = normalizeNonStandardHlsKey(keyInfo.method, downloadBytes(client, keyInfo.url, requestHeaders))
            if (persisted != null && persisted.contentEquals(downloadedKey).not()) keyChanged = true
            mediaCrypto.encryptingSink(keyPath).buffered().use { sink -> sink.write(downloadedKey) }
            encryptedKeyNames[index] = fileName
        }
        val totalInputSegments = inputMedia.segments.size
        // Clamped to the playlist size: a checkpoint index of 50 for 40 segments checks all 40,
        // and a negative one becomes 0.
        val within = context.hlsResumeSegmentIndex.coerceIn(0, totalInputSegments)
        val parsedSkipped = HlsSkippedSegmentsMarker.read(context.localDir)
        // Skips recorded before the resume point have no segment file and count as present.
        val prefixSkipped = parsedSkipped.filter { idx -> idx < within }.sorted()
        var persistedPlaintextBytes = 0L
        // Each non-skipped segment before the resume point needs an encrypted file over 16 bytes;
        // plaintext sizes are summed, so files of 1,048,592 and 524,304 bytes count 1,572,864.
        val segmentsExist = inputMedia.segments.take(within).all { segment ->
            if (segment.index in prefixSkipped) return@all true
            val metadata = SystemFileSystem.metadataOrNull(Path(context.localDir, "segment_${segment.index}.ts.enc"))
            if (metadata == null || !metadata.isRegularFile || metadata.size <= 16L) return@all false
            // 加密文件比明文多出 16 字节
            persistedPlaintextBytes += metadata.size - 16L
            true
        }
        // 分片文件齐全、明文字节与检查点一致、密钥未变、广告剥离标记一致才续传，否则从头重下。
        val canResume = segmentsExist && persistedPlaintextBytes == context.checkpointDownloadedBytes && !keyChanged && !adStripChanged
        // When within is 0 this is 0 either way, so a fresh start and a rejected resume both fetch
        // every segment.
        val resumeFrom = if (canResume) within else 0
        // 续传时以检查点记录的字节数为起点。
        val initialBytes = if (canResume) context.checkpointDownloadedBytes else 0L
        var skippedVideoDurationMs = 0L
        downloadTraceLogger.d { "hls.resume requestedIndex=$within totalSegments=$totalInputSegments segmentsExist=$segmentsExist completedPlaintext=$persistedPlaintextBytes checkpointBytes=${context.checkpointDownloadedBytes} canResume=$canResume resumeIndex=$resumeFrom skippedBeforeResume=$prefixSkipped keyChanged=$keyChanged adStripMismatch=$adStripChanged" }
        // The reason names the first failing check in order: ad strip, key, byte count, missing
        // files.
        if (canResume.not() && within > 0) downloadTraceLogger.w { "hls.resume decision=restartFromZero requestedIndex=$within reason=${if (adStripChanged) "adStripMismatch" else if (keyChanged) "keyChanged" else if (segmentsExist) "byteMismatch" else "segmentsMissing"}" }
        // On a changed fingerprint all segment files are deleted before the marker is updated, so
        // no segment from the old playlist survives; with no ads but an old marker, the marker is
        // rewritten with ads=0.
        if (adStripEnabled || adStripChanged) {
            if (adStripChanged) deleteSegmentFiles(context.localDir)
            val currentMarker = HlsAdStripMarker.read(context.localDir)
            if (currentMarker != adStripExpected) HlsAdStripMarker.write(context.localDir, adStripExpected)
        }
        // Only skips before the actual resume point survive, so a restart begins with an empty
        // list; the marker file is rewritten only when its stored list differs.
        val initiallyKept = if (resumeFrom > 0) prefixSkipped.filter { idx -> idx < resumeFrom } else emptyList()
        if (parsedSkipped != initiallyKept) HlsSkippedSegmentsMarker.write(context.localDir, initiallyKept)
        val initiallySkipped = initiallyKept.toHashSet()
        val liveSkippedIndices = initiallyKept.toMutableList()
        // Durations are added with truncation: 4.9999 s adds 4999 ms.
        initiallyKept.forEach { index -> skippedVideoDurationMs += (inputMedia.segments[index].duration * 1000L).toLong() }
        // Starts as the resumed prefix minus skipped segments; downloaded segments are appended in
        // playlist order, and only this list goes into the local playlist.
        val segmentsForKeptRewrite = inputMedia.segments.take(resumeFrom).filter { segment -> segment.index !in initiallySkipped }.toMutableList()

        var downloadedBytes = initialBytes
        // Treats segment.index as the segment's position in segments, here and where skipped
        // indices index segments above.
        inputMedia.segments.forEach { segment ->
            if (segment.index < resumeFrom) return@forEach
            // Checked before each segment, so cancellation stops the loop before the next request.
            currentCoroutineContext().ensureActive()
            val segmentPath = Path(context.localDir, "segment_${segment.index}.ts.enc")
            when (
                val result = downloadSegmentWithRetry(segment, segmentPath, requestHeaders, canSkip = canSkipSegment(inputMedia, segment)) {
                    refreshSegmentAddress(context, totalInputSegments, segment)
                }
            ) {
                is SegmentDownloadResult.Downloaded -> { downloadedBytes += result.bytes; segmentsForKeptRewrite.add(segment) }
                SegmentDownloadResult.Skipped -> {
                    // 源站缺失的分片：记录跳过并继续
                    liveSkippedIndices.add(segment.index)
                    skippedVideoDurationMs += (1000L * segment.duration).toLong()
                    // Persisted after each skip so a later resume counts these indices as present
                    // without files.
                    HlsSkippedSegmentsMarker.write(context.localDir, liveSkippedIndices)
                }
            }
            // Progress follows every segment, skipped ones too with unchanged bytes; segment 0 of
            // 10 reports 1/10 and no total.
            onProgress(segmentProgress(downloadedBytes, segment.index, totalInputSegments))
        }
        // Reached when no segment was resumed or downloaded; the skip marker is cleared and the
        // failure is non-resumable.
        if (segmentsForKeptRewrite.isEmpty()) {
            logger.w { "HLS download got no playable segment total=$totalInputSegments skipped=${liveSkippedIndices.size}" }
            HlsSkippedSegmentsMarker.write(context.localDir, emptyList())
            return DownloadResult.Failed(IllegalStateException("HLS 源站没有任何可用分片，本集下载失败"), false)
        }
        val rewriteInput = inputMedia.copy(segments = segmentsForKeptRewrite)
        // Keys keep the key_<n>.bin.enc names written earlier, n being the key's index in the
        // unchanged keys list.
        val localM3u8 = M3u8Parser.rewriteToLocal(rewriteInput) { ref ->
            when (ref) {
                is ResourceRef.TsSegment -> "segment_${ref.segment.index}.ts.enc"
                is ResourceRef.Key -> encryptedKeyNames[rewriteInput.keys.indexOf(ref.keyInfo)] ?: "key_${rewriteInput.keys.indexOf(ref.keyInfo)}.bin.enc"
                is ResourceRef.SubPlaylist -> "variant_${ref.variant.bandwidth}.m3u8"
            }
        }
        val m3u8Path = Path(context.localDir, "playlist.m3u8.enc")
        val localM3u8Bytes = localM3u8.encodeToByteArray()
        // Written last, after all segment and key files are in place; a missing file afterwards
        // fails as non-resumable.
        mediaCrypto.encryptingSink(m3u8Path).buffered().use { sink -> sink.write(localM3u8Bytes) }
        if (SystemFileSystem.exists(m3u8Path).not()) return DownloadResult.Failed(IllegalStateException("HLS playlist was not persisted: $m3u8Path"), false)
        // The final skip list is stored, and Success reports plaintext bytes including the resumed
        // checkpoint bytes.
        HlsSkippedSegmentsMarker.write(context.localDir, liveSkippedIndices)
        return DownloadResult.Success("hls", null, downloadedBytes, liveSkippedIndices, skippedVideoDurationMs)
    }

    /** 重试耗尽后，若分片可跳过且源站报告缺失，则刷新地址再试一次；仍缺失就删除残留文件并跳过该分片。 */
    private suspend fun downloadSegmentWithRetry(
        segment: Segment, out: Path, headers: Map<String, String>, canSkip: Boolean, refresh: suspend () -> Segment
    ): SegmentDownloadResult {
        // First round: a download returns at once; an exhausted round rethrows its error unless
        // the segment may be skipped and the error is a 404 or 410.
        when (val result = attemptSegment(segment, out, headers)) { is SegmentAttempt.Downloaded -> return SegmentDownloadResult.Downloaded(result.bytes); is SegmentAttempt.Exhausted -> if (canSkip.not() || result.error.isSegmentMissingAtSource().not()) throw result.error }
        // Looks the segment up again in a refreshed playlist; a changed segment count throws
        // instead.
        val refreshedSegment = refresh()
        val error = when (val result = attemptSegment(refreshedSegment, out, headers)) { is SegmentAttempt.Downloaded -> return SegmentDownloadResult.Downloaded(result.bytes); is SegmentAttempt.Exhausted -> result.error }
        // Only a second 404 or 410 leads to skipping; any other error from the refreshed address
        // propagates.
        if (error.isSegmentMissingAtSource().not()) throw error
        logger.w(error) { "HLS segment skipped after retries and address refresh index=${segment.index} url=${SensitiveQueryParams.mask(refreshedSegment.url)}" }
        // Removes any encrypted file an earlier attempt or run left for this index.
        SystemFileSystem.delete(out, mustExist = false)
        return SegmentDownloadResult.Skipped
    }

    /**
     * Up to HLS_SEGMENT_RETRY_COUNT fetches; a fetched body is encrypted to out at once and its
     * plaintext size returned.
     */
    private suspend fun attemptSegment(segment: Segment, out: Path, headers: Map<String, String>): SegmentAttempt {
        var lastError: Exception? = null
        repeat(HLS_SEGMENT_RETRY_COUNT) { attempt ->
            currentCoroutineContext().ensureActive()
            // Waits before attempts 2 and 3, jittered from 500 ms and 1,500 ms.
            if (attempt > 0) delay(retryJitterMs(SEGMENT_RETRY_BACKOFF_MILLIS[attempt - 1]))
            val bytes = try {
                downloadBytes(client, segment.url, headers, segment.byteRange)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                lastError = error
                logger.w(error) { "HLS segment download failed index=${segment.index} attempt=${attempt + 1}/$HLS_SEGMENT_RETRY_COUNT url=${SensitiveQueryParams.mask(segment.url)}" }
                // A failed request moves on to the next attempt, keeping its error for Exhausted.
                return@repeat
            }
            try {
                // Write errors are not retried and leave the whole download; a storage-full error
                // first deletes the partial file.
                mediaCrypto.encryptingSink(out).buffered().use { sink -> sink.write(bytes) }
                return SegmentAttempt.Downloaded(bytes.size)
            } catch (e: Exception) {
                if (StorageFullFailure.matches(e)) SystemFileSystem.delete(out, mustExist = false)
                throw e
            }
        }
        return SegmentAttempt.Exhausted(lastError ?: IllegalStateException("HLS segment download exhausted without an error"))
    }

    /**
     * Matches segment_*.ts.enc files only; keys, markers and the playlist stay.
     */
    private fun deleteSegmentFiles(localDir: Path) {
        val stale = SystemFileSystem.list(localDir).filter { file -> file.name.startsWith("segment_") && file.name.endsWith(".ts.enc") }
        stale.forEach { file -> SystemFileSystem.delete(file, mustExist = false) }
        downloadTraceLogger.d { "hls.adStrip deleteStaleSegments count=${stale.size}" }
    }

    /**
     * Null when the file is absent or cannot be read or decrypted.
     */
    private fun readPersistedKeyOrNull(path: Path): ByteArray? = try { if (SystemFileSystem.exists(path)) mediaCrypto.decryptingSource(path).buffered().use { source -> source.readByteArray() } else null } catch (error: Exception) { logger.w(error) { "HLS persisted key unreadable, skip key comparison path=$path" }; null }

    /**
     * Returns the body with the URL of the request that produced it, the base later used to
     * resolve relative entries. Set-Cookie values keep only name=value and are appended to any
     * existing Cookie header: "a=1" plus "b=2; Path=/" gives "a=1; b=2".
     */
    private suspend fun fetchM3u8(client: HttpClient, url: String, headers: MutableMap<String, String>): Pair<String, String> {
        val response = client.prepareGet(url) {
            headers.forEach { (name, value) -> header(name, value) }
            timeout { requestTimeoutMillis = HLS_REQUEST_TIMEOUT_MILLIS; connectTimeoutMillis = HLS_CONNECT_TIMEOUT_MILLIS; socketTimeoutMillis = HLS_SOCKET_TIMEOUT_MILLIS }
        }.execute()
        // Auth rejections get their own exception type; other non-2xx statuses get a generic
        // error.
        if (SourceAuthRejectedException.isAuthRejectedStatus(response.status.value)) throw SourceAuthRejectedException(response.status.value, "fetch m3u8 url=${SensitiveQueryParams.mask(url)}")
        if (response.status.isSuccess().not()) error("fetch m3u8 failed status=${response.status.value} url=${SensitiveQueryParams.mask(url)}")
        // 把响应下发的 Cookie 合并进请求头，供后续请求复用。
        response.headers.getAll("Set-Cookie")?.mapNotNull { cookieLine -> cookieLine.substringBefore(';').trim().takeIf { candidate -> candidate.contains('=') } }?.takeIf { cookies -> cookies.isNotEmpty() }?.let { cookies -> headers["Cookie"] = listOfNotNull(headers["Cookie"]?.takeIf { value -> value.isNotBlank() }).plus(cookies).joinToString("; ") }
        val body = response.bodyAsText()
        // E.g. an HTML page served with status 200 fails here.
        if (body.trimStart().startsWith("#EXTM3U").not()) error("invalid m3u8 content from ${SensitiveQueryParams.mask(url)}")
        return body to response.request.url.toString()
    }
    /**
     * Fetches a key or segment without the playlist timeouts; a byteRange becomes an inclusive
     * span, so offset 1000 length 500 sends bytes=1000-1499.
     */
    private suspend fun downloadBytes(client: HttpClient, url: String, headers: Map<String, String>, byteRange: ByteRange? = null): ByteArray {
        val response = client.prepareGet(url) {
            headers.forEach { (name, value) -> header(name, value) }
            byteRange?.let { range -> header("Range", "bytes=${range.offset}-${range.offset + range.length - 1L}") }
        }.execute()
        if (SourceAuthRejectedException.isAuthRejectedStatus(response.status.value)) throw SourceAuthRejectedException(response.status.value, "hls download url=${SensitiveQueryParams.mask(url)}")
        // A ranged request accepts only 206, so a server ignoring Range and answering 200 with the
        // whole file fails; these status exceptions are what isSegmentMissingAtSource inspects.
        if (byteRange != null && response.status != HttpStatusCode.PartialContent) throw DownloadHttpStatusException(response.status.value, "range download failed status=${response.status.value} range=${byteRange.offset}-${byteRange.offset + byteRange.length - 1L} url=${SensitiveQueryParams.mask(url)}")
        if (byteRange == null && response.status.isSuccess().not()) throw DownloadHttpStatusException(response.status.value, "download failed status=${response.status.value} url=${SensitiveQueryParams.mask(url)}")
        val bytes = response.readRawBytes()
        // An empty body fails even with a success status.
        if (bytes.isEmpty()) error("empty body downloaded from ${SensitiveQueryParams.mask(url)}")
        // A size other than the asked length passes only when isRangeClampedToEof confirms an
        // end-of-file clip.
        if (byteRange != null && bytes.size.toLong() != byteRange.length) {
            val contentRange = response.headers["Content-Range"]
            if (isRangeClampedToEof(byteRange, bytes.size.toLong(), contentRange).not()) error("range download size mismatch expected=${byteRange.length} actual=${bytes.size} contentRange=$contentRange url=${SensitiveQueryParams.mask(url)}")
        }
        return bytes
    }
    /**
     * Uses the context's refresher when set, else re-inspects the original context URL with a
     * fresh copy of the headers; the same index is returned only while the segment count is
     * unchanged, otherwise the download fails as resumable.
     */
    private suspend fun refreshSegmentAddress(context: DownloadContext, expectedSegments: Int, segment: Segment): Segment { val refreshed = context.refreshHlsSource?.invoke() ?: inspectSource(context.url, context.headers.toMutableMap()); val refreshedSegments = refreshed.playlist.segments; downloadTraceLogger.d { "hls.segmentAddressRefresh index=${segment.index} totalSegments=$expectedSegments refreshedSegments=${refreshedSegments.size}" }; return refreshedSegments.firstOrNull { refreshedSegment -> refreshedSegment.index == segment.index }?.takeIf { refreshedSegments.size == expectedSegments } ?: error("HLS playlist changed after download address refresh") }
    private fun segmentProgress(bytes: Long, segmentIndex: Int, totalSegments: Int) = DownloadProgress(bytes, null, segmentIndex + 1, totalSegments)
    /**
     * Skippable when no key covers the segment, its method is NONE, or it is AES-128 with an
     * explicit IV; only the first key whose segmentRange holds the index counts. Under HLS,
     * AES-128 without an IV attribute uses the media sequence number.
     */
    private fun canSkipSegment(media: M3u8Playlist.Media, segment: Segment): Boolean {
        val keyInfo = media.keys.firstOrNull { info -> segment.index in info.segmentRange }
        return keyInfo == null || keyInfo.method.equals("NONE", ignoreCase = true) || (keyInfo.method.equals("AES-128", ignoreCase = true) && keyInfo.iv != null)
    }
    private companion object {
        /**
         * Holds one delay per retry, so it needs HLS_SEGMENT_RETRY_COUNT - 1 entries or
         * attemptSegment reads past its end.
         */
        private val SEGMENT_RETRY_BACKOFF_MILLIS = longArrayOf(500L, 1_500L)
        /** 只有 404/410 视为源站缺失该分片，可降级跳过。 */
        val SEGMENT_MISSING_STATUS_CODES = setOf(HttpStatusCode.NotFound.value, HttpStatusCode.Gone.value)
        /**
         * Only status errors thrown by downloadBytes qualify; timeouts, size mismatches and auth
         * rejections never make a segment skippable.
         */
        fun Exception.isSegmentMissingAtSource(): Boolean = this is DownloadHttpStatusException && status in SEGMENT_MISSING_STATUS_CODES
    }
}
/**
 * These timeouts apply only to playlist fetches in fetchM3u8.
 */
private const val HLS_REQUEST_TIMEOUT_MILLIS = 60_000L
private const val HLS_CONNECT_TIMEOUT_MILLIS = 15_000L
private const val HLS_SOCKET_TIMEOUT_MILLIS = 15_000L
/**
 * Attempts per round; a skippable segment can get two rounds, so up to 6 requests.
 */
private const val HLS_SEGMENT_RETRY_COUNT = 3

/** How one segment ended: downloaded ([bytes] of plaintext) or skipped as missing at the source. */
private sealed interface SegmentDownloadResult {
    data class Downloaded(val bytes: Int) : SegmentDownloadResult
    data object Skipped : SegmentDownloadResult
}

/** One round of retries for a segment: downloaded, or out of attempts with the last [error]. */
private sealed interface SegmentAttempt {
    data class Downloaded(val bytes: Int) : SegmentAttempt
    data class Exhausted(val error: Exception) : SegmentAttempt
}
