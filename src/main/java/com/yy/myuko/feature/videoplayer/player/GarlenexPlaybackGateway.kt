/*
 * A thread that accepts connections hands each loopback connection to the worker pool, and each
 * connection then serves requests in a loop until one closes it. Every local path carries an id
 * that maps back to an upstream url. Playlist rewriting hands out those ids and also sets the key
 * set and the segment list, which later decide whether a request is served as a key, a playlist or
 * media. Worker threads share state only through concurrent collections, atomics and volatile
 * fields. Closing runs in two phases: closeIo stops the I/O, then releaseWorkers stops the pool.
 */
package com.yy.myuko.feature.videoplayer.player

import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import com.yy.myuko.feature.videoplayer.data.HlsBufferLedger
import com.yy.myuko.feature.videoplayer.data.HlsBufferSnapshot
import com.yy.myuko.feature.videoplayer.data.Mp4BufferSnapshot
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URI
import java.net.UnknownHostException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The loopback HTTP gateway between the playback kernel and the network for one source.
 *
 * The kernel is given [playbackUri] (a 127.0.0.1 address) instead of the source url. Every request
 * the kernel makes is read upstream through [dataSourceFactory] (keys through [keyDataSourceFactory],
 * then [lateKeySource]); HLS playlists are rewritten so that their variants, segments and keys come
 * back through the gateway too. On the way the gateway counts the media bytes handed to the kernel,
 * keeps the playlist's buffer ledger, notes slow and failed segments, warms the segment at a start
 * or seek position and starts the tail moov prefetch of MP4 sources.
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
class GarlenexPlaybackGateway internal constructor(
    private val sourceUrl: String,
    private val dataSourceFactory: DataSource.Factory,
    /** Cancels the upstream read that blocks the given worker thread. */
    private val cancelUpstream: (Thread) -> Unit,
    /** An open of the source itself (the first playlist or file request) failed. */
    private val onOpenError: (IOException) -> Unit,
    /** Pause before an open is retried. */
    private val openRetryDelayMs: Long,
    private val keyDataSourceFactory: DataSource.Factory?,
    private val playbackSpeed: () -> Float,
    private val positionMs: () -> Long,
    private val isPlaying: () -> Boolean,
    private val isBuffering: () -> Boolean,
    private val trickleConfig: HlsTrickleConfig,
    private val trippedHosts: TrickleTrippedHosts,
    /** The address the gateway listens on; null is the loopback address. */
    bindAddress: InetAddress?,
    @Volatile private var rangePrefetch: Boolean,
    private val openRetry: Boolean,
    private val onRangeFetch: (String, Long, Long) -> Unit,
    private val onOpenRetry: (String, Int) -> Unit,
    private val onHostTripped: (String) -> Unit,
    private val onSegmentLoaded: (String, Long, Long) -> Unit,
    private val onKeyLoaded: (String, Long) -> Unit,
    private val onPrefetchStarted: (Long) -> Unit,
    private val onPrefetchFinished: (Long, Boolean) -> Unit,
    private val onReadTimeout: (String) -> Unit,
    /** Workers that serve the kernel and warm segments; 0 or less takes the default. */
    prefetchWorkers: Int,
    private val lateKeySource: LateKeySource?,
    /** Milliseconds since boot; null is [SystemClock.elapsedRealtime]. */
    clock: (() -> Long)?,
    private val tailMoovHook: TailMoovHook?,
    private val firstFrameRendered: () -> Boolean,
    private val seekGeneration: () -> Int,
    private val onManifestRejected: (String) -> Unit,
    private val onUnsupportedByterange: (UnsupportedByterangeKind) -> Unit,
    /** Headers sent with every upstream request; null sends none. */
    private val upstreamHeaders: Map<String, String>?,
    private val networkFast: () -> Boolean?,
    private val durationMs: () -> Long?,
    private val declaredBitrateBps: () -> Long?,
    private val stallThresholds: () -> SegmentStallThresholds?,
    private val stallBudgetMs: () -> Long?,
    private val onSegmentStall: (SegmentStall) -> Unit,
    private val onSegmentFailure: (String, String, String) -> Unit,
    private val onSegmentRetry: (String, String, String) -> Unit,
    private val onSegmentRecovered: (String, String, String) -> Unit,
    private val onHostRecovered: (String) -> Unit,
    /** Delay of each segment reply (a debug knob); 0 serves at once. */
    private val segmentDelayMs: Long,
    /** The loopback port; 0 takes any free port. */
    port: Int,
    private val cacheKey: (String) -> String,
    private val isCached: (String) -> Boolean,
    private val readCached: (String, Long) -> InputStream?,
) {

    /** Key reads that could not be served by the primary key factory are retried through this one. */
    class LateKeySource(
        val factory: DataSource.Factory,
        val cancelUpstream: (Thread?) -> Unit,
    )

    /** Starts and serves the tail moov prefetch of an MP4 source whose index sits at its end. */
    class TailMoovHook(
        val prefetcher: TailMoovPrefetcher,
        val tailStore: TailMoovStore,
        /** The owner of the prefetches this hook starts. */
        val sink: Any,
        val callback: (String) -> Unit,
        val isAnchorPreloadActive: () -> Boolean,
    )

    // Every timestamp the gateway keeps (last media bytes, unreachable time, request timings)
    // comes from this clock. Only the key cache is given wall-clock time.
    private val now: () -> Long = clock ?: SystemClock::elapsedRealtime
    // Port 0 lets the system pick a free port, and the listen backlog is 50. Without a bind
    // address the socket listens on loopback only, so only this device can connect.
    private val server = ServerSocket(port, 50, bindAddress ?: InetAddress.getLoopbackAddress())
    private val workerCount = AtomicInteger()
    // The pool size is prefetchWorkers + 2, or 6 when none is given; for example, 4 prefetch
    // workers give 6 threads. A kernel connection holds a thread for as long as it stays open, and
    // warm tasks share the same threads. The fixed pool queues extra work instead of rejecting it,
    // until shutdownNow.
    private val workers: ExecutorService = Executors.newFixedThreadPool(
        if (prefetchWorkers > 0) prefetchWorkers + 2 else 6,
    ) { runnable ->
        Thread(runnable, "zq-gateway-${workerCount.incrementAndGet()}").apply { isDaemon = true }
    }
    // Threads blocked in an upstream read right now, so that closeIo can cancel each one through
    // cancelUpstream.
    private val activeReads: MutableSet<Thread> = ConcurrentHashMap.newKeySet()
    // Open kernel sockets, kept so that closeIo can close them and unblock their serve loops.
    private val clients: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    @Volatile private var closed = false

    // Local path id -> upstream url, and back.
    private val upstreamById = ConcurrentHashMap<String, String>()
    // Ids come from nextId. getOrPut gives the same upstream url the same id each time, and no
    // entry is removed while the gateway lives.
    private val idByUpstream = ConcurrentHashMap<String, String>()
    private val nextId = AtomicInteger()
    // Filled by rewritePlaylist from EXT-X-KEY and EXT-X-SESSION-KEY URIs. handle serves these
    // urls as keys.
    private val keyUris: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val ledger = HlsBufferLedger()
    // These hold the last media playlist that had segments. serveMedia uses the list to tell a
    // segment from other media.
    @Volatile private var segmentUris: List<String> = emptyList()
    @Volatile private var segmentDurations: List<Long>? = null
    // Whole segment bodies by upstream url. Each one is taken out when it is served, or dropped
    // all at once by retireRangePrefetch and releaseWorkers.
    private val warmed = ConcurrentHashMap<String, ByteArray>()

    // transported counts bytes read upstream, which leaves out cache reads. mediaBytes counts
    // bytes written to the kernel, including warm and tail moov bodies.
    private val transported = AtomicLong()
    private val mediaBytes = AtomicLong()
    // -1 means no such event yet.
    @Volatile private var lastMediaAtMs = -1L
    @Volatile private var unreachableAtMs = -1L
    @Volatile private var clientErrorStatus: Int? = null
    // Open retries allowed beyond the single one that openRetry gives. openWithRetry sets it back
    // to 0 once it has used them.
    @Volatile private var recoveryOpenBudget = 0
    @Volatile private var renewing = false
    // Set by the first successful open of the source. After that, failures of the source no longer
    // call onOpenError.
    @Volatile private var sourceOpened = false
    // Hosts that failed since their last success, so that noteSuccess reports a recovery only once
    // for each host.
    private val failedHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // MP4 read state: the epoch moves on each seek.
    private val mp4Epoch = AtomicLong(1L)
    // -1 means the total size is unknown. The read head is the end offset of the last bytes sent,
    // and doneUntil is the furthest end reached since the last seek.
    @Volatile private var mp4Total = -1L
    @Volatile private var mp4ReadHead = 0L
    @Volatile private var mp4DoneUntil = 0L
    // Holds the prefetch start that did not start, for retryDeferredTailMoov to run later.
    @Volatile private var tailMoovDeferred: (() -> Unit)? = null
    // The tail key of the prefetch this gateway started, cancelled when it is released.
    @Volatile private var tailMoovKey: String? = null

    // Range reads of the source: bytes and time, for the media rate.
    private val rangeBytes = AtomicLong()
    // Together with rangeBytes this gives rangeActualMediaBps. Only ranged reads of media that is
    // not a segment add to them.
    private val rangeMs = AtomicLong()

    // Synchronized because serve threads add marks while slowBlocks copies them.
    private val slowMarks: MutableList<SlowBlockMark> = Collections.synchronizedList(mutableListOf())
    @Volatile private var slowBlockWatch: ((SlowBlockMark) -> Unit)? = null
    @Volatile private var manifestInvalidWatch: ((String, Int) -> Unit)? = null

    // This must come after server is initialized, since localUrlFor reads server.localPort. It
    // also gives the source url its id.
    val playbackUri: String = localUrlFor(sourceUrl)

    init {
        // Started last in init, after the socket and the playback uri exist. A daemon thread does
        // not keep the process alive.
        Thread({ acceptLoop() }, "zq-gateway-accept").apply { isDaemon = true }.start()
    }

    /** Media bytes handed to the kernel so far. */
    val kernelMediaBytes: Long get() = mediaBytes.get()

    /** Milliseconds since media bytes last went to the kernel; null before any did. */
    val kernelMediaBytesIdleMs: Long?
        get() = lastMediaAtMs.takeIf { it >= 0L }?.let { now() - it }

    // Set by noteFailure and cleared when a segment is served.
    @Volatile var lastSegmentFailed: Boolean = false
        private set

    /** Media start of the last segment served, or -1 when unknown. */
    @Volatile var lastSegmentServedStartMs: Long = -1L
        private set

    /** Milliseconds since an upstream host was last unreachable; null if none was. */
    val upstreamUnreachableAgoMs: Long?
        get() = unreachableAtMs.takeIf { it >= 0L }?.let { now() - it }

    /** Bytes read from upstream so far. */
    fun transportBytes(): Long = transported.get()

    // Compares the exact string, so a differing query or case counts as another source.
    fun servesSource(uri: String): Boolean = uri == sourceUrl

    /** The local url that serves [uri] through this gateway. */
    fun proxyFor(uri: String): String = localUrlFor(uri)

    fun lookupKeyUri(localOrUpstream: String): String? {
        val id = idOf(localOrUpstream)
        val upstream = id?.let(upstreamById::get) ?: localOrUpstream
        return upstream.takeIf { it in keyUris }
    }

    fun mediaSegmentDurationsMs(): List<Long>? = segmentDurations

    // A segment counts as held locally when it is warmed or when the cache has its key.
    internal fun hlsBufferSnapshot(): HlsBufferSnapshot? =
        ledger.snapshot { url -> warmed.containsKey(url) || isCached(cacheKey(url)) }

    fun mp4BufferSnapshot(): Mp4BufferSnapshot? {
        // Null for HLS, meaning once a segment list exists, or while the total size or the
        // duration is unknown.
        if (segmentDurations != null) return null
        val total = mp4Total.takeIf { it > 0L } ?: return null
        val duration = durationMs() ?: return null
        return Mp4BufferSnapshot(mp4Epoch.get(), total, duration, mp4ReadHead, mp4DoneUntil)
    }

    /** A seek: what was fetched before it no longer counts as buffered. */
    fun markBufferSeek() {
        ledger.markSeek()
        // Bumping the epoch and pulling doneUntil back to the read head drops the progress made
        // before the seek.
        mp4Epoch.incrementAndGet()
        mp4DoneUntil = mp4ReadHead
    }

    /** Hosts of the next [count] segments from [positionMs], in playlist order. */
    fun upcomingSegmentHosts(positionMs: Long, count: Int): Set<String> {
        // With durations [4000, 4000, 4000], a position of 5000 and a count of 2, this takes
        // segments 1 and 2. Repeated hosts collapse in the set, which keeps the order of first
        // appearance.
        val index = segmentIndexAt(positionMs) ?: return emptySet()
        return segmentUris.drop(index).take(count).mapNotNull { hostOf(it) }.toSet()
    }

    /** Fetches the segment that holds [positionMs] ahead of the kernel's request for it. */
    fun warmAt(positionMs: Long, armed: Boolean = false, timeoutMs: Long = 3_000L) {
        // Does nothing when warming is off, the gateway is closed, no playlist is known, the
        // position lies past the last segment, or the segment is already warmed.
        if (!rangePrefetch || closed) return
        val index = segmentIndexAt(positionMs) ?: return
        val segment = segmentUris.getOrNull(index) ?: return
        if (warmed.containsKey(segment)) return
        // An armed warm also allows one extra open retry on the next failure.
        if (armed) recoveryOpenBudget = maxOf(recoveryOpenBudget, 1)
        // runCatching drops the task if the pool is already shut down.
        runCatching {
            workers.execute {
                onPrefetchStarted(positionMs)
                val worker = Thread.currentThread()
                // This watchdog sleeps for timeoutMs and then cancels this worker's upstream read.
                // If the read ends first, interrupt wakes it and it exits.
                val deadline = Thread({
                    try {
                        Thread.sleep(timeoutMs)
                        cancelUpstream(worker)
                    } catch (_: InterruptedException) {
                    }
                }, "zq-gateway-warm-deadline").apply { isDaemon = true; start() }
                // The segment is stored only after a full read. Any failure, the cancel included,
                // is caught here and reported as ok = false.
                val ok = runCatching { warmed[segment] = readFully(dataSourceFactory, segment) }.isSuccess
                deadline.interrupt()
                // Clears any interrupt flag left on this pool thread before the thread runs other
                // work.
                Thread.interrupted()
                onPrefetchFinished(positionMs, ok)
            }
        }
    }

    /** One more open retry is allowed after the next failure. */
    fun armRecoveryOpenBudget() {
        recoveryOpenBudget = maxOf(recoveryOpenBudget, 1)
    }

    fun resumeRangePrefetch() {
        rangePrefetch = true
    }

    /** A gateway replaced by a quality switch warms nothing more and drops what it warmed. */
    fun retireRangePrefetch() {
        rangePrefetch = false
        // Warmed bodies are dropped, so none of them can be served after the switch.
        warmed.clear()
    }

    /** The status of the last 4xx reply to the kernel, if any. */
    fun clientErrorReplyStatus(): Int? = clientErrorStatus

    /** While the source's credential is renewed, upstream rejections are not reported as failures. */
    fun beginSourceRenewal() {
        renewing = true
    }

    fun endSourceRenewal(renewed: Boolean) {
        renewing = false
        // A successful renewal forgets the last 4xx status.
        if (renewed) clientErrorStatus = null
    }

    // The copy is made under the list's lock, because iterating a synchronized list needs it.
    fun slowBlocks(): List<SlowBlockMark> = synchronized(slowMarks) { slowMarks.toList() }

    fun watchSlowBlocks(watch: ((SlowBlockMark) -> Unit)?) {
        slowBlockWatch = watch
    }

    fun watchManifestInvalid(watch: ((String, Int) -> Unit)?) {
        manifestInvalidWatch = watch
    }

    /** Starts the tail moov prefetch that was put off while an anchor preload ran. */
    fun retryDeferredTailMoov() {
        val deferred = tailMoovDeferred ?: return
        // Cleared before it runs, so one deferral runs once. The run may set a new deferral if the
        // start fails again.
        tailMoovDeferred = null
        runCatching { workers.execute(deferred) }
    }

    /** Once in the foreground, warming resumes for the current position. */
    fun onPromotedToForeground() {
        rangePrefetch = true
        // Warms the segment at the current position at once.
        warmAt(positionMs())
    }

    /** Media rate of the source's range reads, in bits per second; null before any. */
    fun rangeActualMediaBps(): Long? {
        val ms = rangeMs.get()
        val bytes = rangeBytes.get()
        // For example, 500_000 bytes over 2000 ms gives 500_000 * 8000 / 2000 = 2_000_000 bps.
        // Null until both totals are positive.
        return if (ms > 0L && bytes > 0L) bytes * 8_000L / ms else null
    }

    /** True when range reads come in below the declared bitrate. */
    fun rangeNarrowband(): Boolean {
        val actual = rangeActualMediaBps() ?: return false
        val declared = declaredBitrateBps() ?: return false
        // False when either rate is unknown.
        return actual < declared
    }

    /** Phase 1 of closing: the listening socket, the kernel's connections and blocked upstream reads. */
    fun closeIo() {
        // closed is set first so the accept and serve loops stop. Closing the server socket makes
        // a blocked accept throw, which ends acceptLoop.
        closed = true
        runCatching { server.close() }
        clients.forEach { runCatching { it.close() } }
        clients.clear()
        activeReads.forEach { runCatching { cancelUpstream(it) } }
    }

    /** Phase 2 of closing: the worker threads. */
    fun releaseWorkers() {
        // Interrupts running workers and drops queued tasks.
        workers.shutdownNow()
        warmed.clear()
        // Cancels only the tail entry this gateway started, matched by the hook's sink and the
        // saved key.
        tailMoovHook?.let { hook -> tailMoovKey?.let { hook.tailStore.cancelOwnedBy(hook.sink, it) } }
    }

    fun close() {
        // Runs the I/O phase before the worker phase.
        closeIo()
        releaseWorkers()
    }

    private fun localUrlFor(uri: String): String {
        val id = idByUpstream.getOrPut(uri) {
            nextId.incrementAndGet().toString().also { upstreamById[it] = uri }
        }
        val name = Uri.parse(uri).lastPathSegment?.takeIf { it.isNotEmpty() && it.all(::isSafePathChar) } ?: "media"
        return "http://127.0.0.1:${server.localPort}/g/$id/$name"
    }

    private fun idOf(localUrl: String): String? {
        // If the string does not parse as a URI, the raw string is split instead. "/g/7/seg.ts"
        // gives ["g", "7", "seg.ts"], and the result is "7".
        val path = runCatching { URI(localUrl).path }.getOrNull() ?: localUrl
        val parts = path.trimStart('/').split('/')
        return if (parts.size >= 2 && parts[0] == "g") parts[1] else null
    }

    // Walks the running start times. With durations [4000, 6000], position 4000 falls in index 1
    // and position 10000 gives null.
    private fun segmentIndexAt(positionMs: Long): Int? {
        val durations = segmentDurations ?: return null
        var start = 0L
        durations.forEachIndexed { index, d ->
            if (positionMs < start + d) return index
            start += d
        }
        return null
    }

    private fun acceptLoop() {
        while (!closed) {
            val socket = try {
                // A closed server socket throws here, which ends the loop.
                server.accept()
            } catch (_: IOException) {
                break
            }
            clients.add(socket)
            try {
                workers.execute { serve(socket) }
            } catch (_: Exception) {
                clients.remove(socket)
                runCatching { socket.close() }
            }
        }
    }

    private fun serve(socket: Socket) {
        try {
            socket.use {
                val input = BufferedInputStream(socket.getInputStream())
                val output = socket.getOutputStream()
                // Serves requests one after another on the same socket. It stops at end of stream,
                // at a handle result of false, or once the gateway closes.
                while (!closed) {
                    val request = readRequest(input) ?: break
                    if (!handle(request, output)) break
                }
            }
        } catch (_: IOException) {
        } finally {
            clients.remove(socket)
        }
    }

    // range holds the first byte and the inclusive last byte, or null for an open end.
    private class Request(val method: String, val path: String, val range: Pair<Long, Long?>?)

    private fun readRequest(input: InputStream): Request? {
        /**
         * The request line must have a method and a path, split on spaces.
         */
        val first = readLine(input) ?: return null
        val parts = first.split(' ')
        if (parts.size < 2) return null
        var range: Pair<Long, Long?>? = null
        while (true) {
            val line = readLine(input) ?: return null
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            // Range is the only header read. "bytes=100-199" gives (100, 199), and "bytes=100-"
            // gives (100, null). A suffix such as "bytes=-500" has no start, so no range is set.
            if (colon > 0 && line.substring(0, colon).trim().equals("Range", ignoreCase = true)) {
                val value = line.substring(colon + 1).trim().removePrefix("bytes=")
                val dash = value.indexOf('-')
                val from = value.substring(0, dash.coerceAtLeast(0)).toLongOrNull()
                if (dash >= 0 && from != null) {
                    range = from to value.substring(dash + 1).toLongOrNull()
                }
            }
        }
        return Request(parts[0], parts[1], range)
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            // Each byte becomes one char. A stream that ends on a partial line returns that line,
            // and an empty one returns null.
            if (b < 0) return if (line.isEmpty()) null else line.toString()
            if (b == '\n'.code) return line.toString().trimEnd('\r')
            line.append(b.toChar())
        }
    }

    /** Serves one request; false closes the connection. */
    private fun handle(request: Request, output: OutputStream): Boolean {
        val id = idOf(request.path)
        val upstream = id?.let(upstreamById::get)
        // An id not found in the map gets a 404 with an empty body.
        if (upstream == null) {
            writeHead(output, 404, "text/plain", 0L, null, null)
            return true
        }
        val isSource = upstream == sourceUrl
        val isKey = upstream in keyUris
        val isPlaylist = looksLikePlaylistPath(upstream)
        // A key match wins over a playlist, and a playlist wins over media. A playlist is
        // recognised only by its .m3u8 or .m3u path.
        return when {
            isKey -> serveKey(upstream, output)
            isPlaylist -> servePlaylist(upstream, output, isSource)
            else -> serveMedia(upstream, request, output, isSource)
        }
    }

    private fun servePlaylist(upstream: String, output: OutputStream, isSource: Boolean): Boolean {
        val host = hostOf(upstream).orEmpty()
        val bytes = try {
            openWithRetry(upstream, host, isSource) { readFully(dataSourceFactory, upstream) }
        } catch (e: IOException) {
            return replyFailure(output, upstream, host, e, isSource)
        }
        val body = String(bytes, Charsets.UTF_8)
        val path = Uri.parse(upstream).path.orEmpty()
        // A rejected manifest gets a 502 and closes the connection. Nothing rewritten is sent.
        if (isInvalidManifest(body, path, "mpegurl")) {
            manifestInvalidWatch?.invoke(host, bytes.size)
            onManifestRejected("manifest_invalid host=$host bytes=${bytes.size}")
            writeHead(output, 502, "text/plain", 0L, null, null)
            return false
        }
        // Rewriting runs before the reply is written, so the segment and key requests that follow
        // already find their ids and the new segment list.
        val rewritten = rewritePlaylist(stripManifestBom(body), upstream).toByteArray(Charsets.UTF_8)
        writeHead(output, 200, "application/vnd.apple.mpegurl", rewritten.size.toLong(), null, null)
        output.write(rewritten)
        output.flush()
        return true
    }

    private fun serveKey(upstream: String, output: OutputStream): Boolean {
        val host = hostOf(upstream).orEmpty()
        val started = now()
        // Cached key bytes skip the network. Otherwise the key factory is tried, or the data
        // source factory when there is none, and if that fails, the late key source. Fetched bytes
        // go into the cache with wall-clock time.
        val bytes = GatewayKeyCache.get(upstream, System.currentTimeMillis()) ?: try {
            readFully(keyDataSourceFactory ?: dataSourceFactory, upstream)
        } catch (first: IOException) {
            val late = lateKeySource ?: return replyFailure(output, upstream, host, first, false)
            try {
                readFully(late.factory, upstream)
            } catch (e: IOException) {
                return replyFailure(output, upstream, host, e, false)
            }
        }.also { GatewayKeyCache.put(upstream, it, System.currentTimeMillis()) }
        // The time reported includes a cache hit, which then is close to 0.
        onKeyLoaded(host, now() - started)
        writeHead(output, 200, "application/octet-stream", bytes.size.toLong(), null, null)
        output.write(bytes)
        output.flush()
        return true
    }

    private fun serveMedia(upstream: String, request: Request, output: OutputStream, isSource: Boolean): Boolean {
        val host = hostOf(upstream).orEmpty()
        // A url is a segment only when it exactly matches one in the latest segment list.
        val segmentIndex = segmentUris.indexOf(upstream)
        val isSegment = segmentIndex >= 0
        if (isSegment && segmentDelayMs > 0L) Thread.sleep(segmentDelayMs)
        // The ledger epoch is taken before the transfer, and noteServed gets that value rather
        // than the epoch at completion.
        val epoch = ledger.epoch()
        // A warmed body is used only for a request without a range and only when forceLocal is
        // set. remove means each warmed body is served once.
        val warm = if (request.range == null && trickleConfig.forceLocal) warmed.remove(upstream) else null
        if (warm != null) {
            writeHead(output, 200, contentTypeOf(upstream), warm.size.toLong(), null, null)
            output.write(warm)
            output.flush()
            noteMedia(warm.size.toLong())
            if (isSegment) noteSegmentServed(upstream, segmentIndex, epoch)
            return true
        }
        val tail = if (isSource && request.range != null) tailMoovBytes(upstream, request.range) else null
        if (tail != null) {
            val range = request.range!!
            // The Content-Range runs from the requested start over the tail bytes, for example
            // "bytes 9500000-9999999/10000000".
            writeHead(output, 206, contentTypeOf(upstream), tail.size.toLong(), range.first to range.first + tail.size - 1, mp4Total)
            output.write(tail)
            output.flush()
            noteMedia(tail.size.toLong())
            tailMoovHook?.callback?.invoke("tail_moov_served bytes=${tail.size}")
            return true
        }
        val position = request.range?.first ?: 0L
        // The inclusive end turns into a length: "bytes=100-199" gives 100. An open end leaves the
        // length unset.
        val length = request.range?.second?.let { it - position + 1 } ?: C.LENGTH_UNSET.toLong()
        val spec = DataSpec.Builder()
            .setUri(upstream)
            .setPosition(position)
            .setLength(length)
            .setKey(cacheKey(upstream))
            .setHttpRequestHeaders(upstreamHeaders.orEmpty())
            .build()
        // A cached body is read only for a request without a range. Then the upstream source is
        // never opened.
        val cached = if (request.range == null && isCached(cacheKey(upstream))) readCached(cacheKey(upstream), 0L) else null
        val started = now()
        val source = dataSourceFactory.createDataSource()
        val opened = if (cached == null) {
            try {
                openWithRetry(upstream, host, isSource) { source.open(spec) }
            } catch (e: IOException) {
                runCatching { source.close() }
                return replyFailure(output, upstream, host, e, isSource)
            }
        } else C.LENGTH_UNSET.toLong()
        val total = if (opened != C.LENGTH_UNSET.toLong()) position + opened else -1L
        // Only an open-ended request for the source, before any segment list, sets the MP4 size.
        // For example, a range 1000- that opens with 9000 bytes gives a total of 10000.
        if (isSource && segmentUris.isEmpty() && total > 0L && request.range?.second == null) mp4Total = total
        val head = if (request.range != null) {
            val end = if (opened != C.LENGTH_UNSET.toLong()) position + opened - 1 else null
            // A ranged reply is 206, and its end is known only when the open returned a length.
            Triple(206, end, if (mp4Total > 0L) mp4Total else null)
        } else {
            Triple(200, null, null)
        }
        try {
            writeHead(
                output,
                head.first,
                contentTypeOf(upstream),
                if (opened != C.LENGTH_UNSET.toLong()) opened else -1L,
                request.range?.let { it.first to head.second },
                head.third,
            )
        } catch (e: IOException) {
            runCatching { source.close() }
            runCatching { cached?.close() }
            throw e
        }
        val thread = Thread.currentThread()
        activeReads.add(thread)
        // Segment reads are judged by the gateway's own slow-segment check, not the per-read rate guard.
        val trickleWatched = isSegment && trickleConfig.enabled
        // Marks this thread for the trickle guard only while the segment is sent, and clears the
        // mark in finally.
        if (trickleWatched) GarlenexHttpDataSourceFactory.watchTrickle(thread, true)
        var sent = 0L
        // The first 256 bytes of a read from offset 0 are kept for the tail moov start.
        val headBytes = ByteArray(256)
        var headFilled = 0
        try {
            val buffer = ByteArray(64 * 1024)
            while (!closed) {
                // A cache stream's -1 is mapped to the end-of-input result so that both sources
                // end the same way. Zero-byte reads loop again.
                val read = if (cached != null) cached.read(buffer).let { if (it < 0) C.RESULT_END_OF_INPUT else it } else source.read(buffer, 0, buffer.size)
                if (read == C.RESULT_END_OF_INPUT) break
                if (read <= 0) continue
                if (position == 0L && headFilled < headBytes.size) {
                    val n = minOf(read, headBytes.size - headFilled)
                    System.arraycopy(buffer, 0, headBytes, headFilled, n)
                    headFilled += n
                }
                output.write(buffer, 0, read)
                sent += read
                if (cached == null) transported.addAndGet(read.toLong())
                noteMedia(read.toLong())
                if (isSource && segmentUris.isEmpty()) {
                    // MP4 progress moves only for the source itself, when no segment list exists.
                    mp4ReadHead = position + sent
                    mp4DoneUntil = maxOf(mp4DoneUntil, position + sent)
                }
            }
            output.flush()
        } catch (e: IOException) {
            if (e is InterruptedIOException || e.cause is InterruptedIOException) onReadTimeout(host)
            noteFailure(upstream, host, e)
            return false
        } finally {
            if (trickleWatched) GarlenexHttpDataSourceFactory.watchTrickle(thread, false)
            activeReads.remove(thread)
            runCatching { source.close() }
            runCatching { cached?.close() }
        }
        // elapsed runs from before the open, so it includes the open and any retry pauses.
        val elapsed = now() - started
        noteSuccess(upstream, host)
        // A segment feeds the ledger and the slow check. Any other ranged read feeds the range
        // media rate.
        if (isSegment) {
            noteSegmentServed(upstream, segmentIndex, epoch)
            onSegmentLoaded(host, sent, elapsed)
            checkSlow(upstream, host, sent, elapsed)
        } else if (request.range != null) {
            rangeBytes.addAndGet(sent)
            rangeMs.addAndGet(elapsed)
            onRangeFetch(host, sent, elapsed)
        }
        // The tail moov prefetch starts only after a read from offset 0 filled all 256 head bytes
        // and the total size is known.
        if (isSource && position == 0L && headFilled == headBytes.size && mp4Total > 0L) {
            startTailMoov(upstream, headBytes, mp4Total)
        }
        // A body of unknown length ends with the connection.
        return opened != C.LENGTH_UNSET.toLong()
    }

    private fun startTailMoov(upstream: String, head: ByteArray, total: Long) {
        val hook = tailMoovHook ?: return
        // The key is saved so that releaseWorkers can cancel this gateway's entry.
        tailMoovKey = TailMoov.tailKeyOrNull(upstream)
        // A prefetch started during an anchor preload stays cancellable as a preload one; one that
        // could not start is kept for retryDeferredTailMoov.
        if (hook.isAnchorPreloadActive()) hook.tailStore.markPreload(hook.sink)
        val start = {
            hook.prefetcher.maybeStart(upstream, head, total, cacheKey(upstream), hook.sink, isCached(cacheKey(upstream)), upstream)
        }
        val started = start()
        hook.callback("tail_moov_start started=$started total=$total")
        // If the first start does not happen, a retry is kept that reports only when it does
        // start.
        tailMoovDeferred = if (started) null else ({ if (start()) hook.callback("tail_moov_retry_started total=$total") })
    }

    /** The requested range from a finished tail moov prefetch, or null. */
    private fun tailMoovBytes(upstream: String, range: Pair<Long, Long?>): ByteArray? {
        val hook = tailMoovHook ?: return null
        val total = mp4Total.takeIf { it > 0L } ?: return null
        val key = TailMoov.tailKeyOrNull(upstream) ?: return null
        val entry = hook.tailStore.lookup(key, total, cacheKey(upstream)) ?: return null
        // Served only from a finished entry, and only when the request starts inside it and before
        // the total. For example, an entry starting at 9_000_000, a total of 10_000_000 and a
        // range (9_500_000, null) give an end of 9_999_999 and a copy of indices 500_000 up to
        // 1_000_000.
        if (entry.state != TailMoovStore.State.DONE || range.first < entry.start || range.first >= total) return null
        val end = minOf(range.second ?: (total - 1), total - 1)
        return entry.bytes.copyOfRange((range.first - entry.start).toInt(), (end - entry.start + 1).toInt())
    }

    private fun noteMedia(bytes: Long) {
        mediaBytes.addAndGet(bytes)
        lastMediaAtMs = now()
    }

    private fun noteSegmentServed(upstream: String, index: Int, epoch: Long) {
        ledger.noteServed(upstream, epoch)
        lastSegmentFailed = false
        // The start is the sum of the earlier durations: [4000, 6000, 5000] at index 2 gives
        // 10000.
        lastSegmentServedStartMs = segmentDurations?.take(index)?.sum() ?: -1L
    }

    private fun checkSlow(upstream: String, host: String, bytes: Long, elapsedMs: Long) {
        val thresholds = stallThresholds() ?: return
        // A segment served within the stall budget, or within the window when there is no budget,
        // is not slow.
        if (elapsedMs < (stallBudgetMs() ?: thresholds.windowMs)) return
        // bytes * 8 / ms is kbit/s: 1_000_000 bytes in 8000 ms gives 1000.
        val kbps = if (elapsedMs > 0L) bytes * 8L / elapsedMs else 0L
        val stall = SegmentStall(host, upstream, "slow", elapsedMs, bytes, kbps, null)
        onSegmentStall(stall)
        val index = segmentUris.indexOf(upstream)
        val start = segmentDurations?.take(index.coerceAtLeast(0))?.sum() ?: 0L
        // The mark covers the segment's media time, from its start to its start plus its duration.
        val mark = SlowBlockMark(upstream, start, start + (segmentDurations?.getOrNull(index) ?: 0L))
        slowMarks.add(mark)
        slowBlockWatch?.invoke(mark)
        // The host is reported only when trip returns true.
        if (trickleConfig.enabled && trippedHosts.trip(host)) onHostTripped(host)
    }

    private fun noteSuccess(upstream: String, host: String) {
        // remove is true only when the host had failed, so a recovery is reported once for each
        // failure streak.
        if (failedHosts.remove(host)) {
            onSegmentRecovered(host, upstream, "ok")
            onHostRecovered(host)
        }
    }

    private fun noteFailure(upstream: String, host: String, error: IOException) {
        lastSegmentFailed = true
        // An unknown host or a refused connection within the first 8 causes marks the upstream as
        // unreachable.
        if (error.causeChain().any { it is UnknownHostException || it is ConnectException }) unreachableAtMs = now()
        // During a renewal with renewRejectFirst set, an error with an upstream HTTP status stops
        // here. The host is then not marked failed and no failure is reported.
        if (renewing && trickleConfig.renewRejectFirst && upstreamStatusOrNull(error) != null) return
        failedHosts.add(host)
        onSegmentFailure(host, upstream, error::class.simpleName ?: "io")
    }

    /** Opens through [open], retrying once (or per the armed budget) when open retries are on. */
    private fun <T> openWithRetry(upstream: String, host: String, isSource: Boolean, open: () -> T): T {
        var attempt = 0
        while (true) {
            try {
                val result = open()
                if (isSource) sourceOpened = true
                return result
            } catch (e: IOException) {
                // The budget is recomputed on every failure. With openRetry on and a recovery
                // budget of 1, it is 2. The second retry has attempt 2 > 1, which resets the
                // recovery budget, so the third failure throws: three opens in all. 4xx errors are
                // never retried.
                val budget = (if (openRetry) 1 else 0) + recoveryOpenBudget
                if (closed || attempt >= budget || (upstreamStatusOrNull(e) ?: 0) in 400..499) throw e
                attempt++
                if (attempt > (if (openRetry) 1 else 0)) recoveryOpenBudget = 0
                onOpenRetry(host, attempt)
                onSegmentRetry(host, upstream, e::class.simpleName ?: "io")
                if (openRetryDelayMs > 0L) Thread.sleep(openRetryDelayMs)
            }
        }
    }

    private fun replyFailure(output: OutputStream, upstream: String, host: String, error: IOException, isSource: Boolean): Boolean {
        noteFailure(upstream, host, error)
        // onOpenError fires only while the source has never opened.
        if (isSource && !sourceOpened) onOpenError(error)
        // A failure without an upstream status is answered with 502. A 4xx status is passed
        // through to the kernel and kept for clientErrorReplyStatus.
        val status = upstreamStatusOrNull(error) ?: 502
        if (status in 400..499) clientErrorStatus = status
        runCatching { writeHead(output, status, "text/plain", 0L, null, null) }
        return false
    }

    private fun readFully(factory: DataSource.Factory, upstream: String): ByteArray {
        val source = factory.createDataSource()
        val thread = Thread.currentThread()
        // Registered so that closeIo or a warm deadline can cancel this blocked read. The whole
        // body is held in memory.
        activeReads.add(thread)
        try {
            source.open(
                DataSpec.Builder().setUri(upstream).setKey(cacheKey(upstream))
                    .setHttpRequestHeaders(upstreamHeaders.orEmpty()).build(),
            )
            val out = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = source.read(buffer, 0, buffer.size)
                if (read == C.RESULT_END_OF_INPUT) break
                if (read > 0) {
                    out.write(buffer, 0, read)
                    transported.addAndGet(read.toLong())
                }
            }
            return out.toByteArray()
        } finally {
            activeReads.remove(thread)
            runCatching { source.close() }
        }
    }

    /**
     * Points every uri of the playlist at the gateway. A media playlist also sets the segment
     * list and durations, and reports byte-range features the MAO engine cannot play.
     */
    private fun rewritePlaylist(body: String, baseUrl: String): String {
        val base = URI(baseUrl)
        val segments = mutableListOf<String>()
        val durations = mutableListOf<Long>()
        var pendingDuration: Long? = null
        var aes: String? = null
        var byterange = false
        var unsupported: UnsupportedByterangeKind? = null
        val out = StringBuilder()
        // Tag lines keep their raw text with only the URI attributes replaced. Other lines become
        // the resolved, proxied url. Blank lines stay as they are.
        for (raw in body.lines()) {
            val line = raw.trim()
            when {
                line.isEmpty() -> out.append(raw)
                line.startsWith("#") -> {
                    if (line.startsWith("#EXTINF:")) {
                        // Seconds become milliseconds: "#EXTINF:4.004," gives 4004.
                        pendingDuration = line.removePrefix("#EXTINF:").substringBefore(',').trim()
                            .toDoubleOrNull()?.let { (it * 1000).toLong() }
                    }
                    if (line.startsWith("#EXT-X-KEY")) {
                        aes = Regex("METHOD=([A-Z0-9-]+)").find(line)?.groupValues?.get(1)
                    }
                    if (line.startsWith("#EXT-X-BYTERANGE")) byterange = true
                    if (line.startsWith("#EXT-X-PART") && unsupported == null) unsupported = UnsupportedByterangeKind.LlHls
                    out.append(
                        URI_ATTRIBUTE.replace(raw) { match ->
                            val resolved = base.resolve(match.groupValues[1]).toString()
                            // Only the URIs of EXT-X-KEY and EXT-X-SESSION-KEY lines become keys.
                            // Other URI attributes are proxied as media or playlists.
                            if (line.startsWith("#EXT-X-KEY") || line.startsWith("#EXT-X-SESSION-KEY")) keyUris.add(resolved)
                            "URI=\"${localUrlFor(resolved)}\""
                        },
                    )
                }
                else -> {
                    val resolved = base.resolve(line).toString()
                    // A uri line is a segment only after an EXTINF line, so master variant lines
                    // are proxied but not counted.
                    if (pendingDuration != null) {
                        segments += resolved
                        durations += pendingDuration
                        pendingDuration = null
                        if (unsupported == null && resolved.substringBefore('?').let { it.endsWith(".aac") || it.endsWith(".ac3") || it.endsWith(".mp3") }) {
                            unsupported = UnsupportedByterangeKind.PackedAudio
                        }
                    }
                    out.append(localUrlFor(resolved))
                }
            }
            out.append('\n')
        }
        // Byte ranges count as unsupported only together with SAMPLE-AES or AES-128 keys, and only
        // if no other kind was found first.
        if (byterange && unsupported == null) {
            unsupported = when (aes) {
                "SAMPLE-AES" -> UnsupportedByterangeKind.SampleAesByterange
                "AES-128" -> UnsupportedByterangeKind.AesByterange
                else -> null
            }
        }
        // A playlist without segments, such as a master playlist, leaves the segment list and
        // ledger as they were.
        if (segments.isNotEmpty()) {
            segmentUris = segments
            segmentDurations = durations
            ledger.recordPlaylist(segments, durations, false)
        }
        unsupported?.let(onUnsupportedByterange)
        return out.toString()
    }

    private fun writeHead(output: OutputStream, status: Int, contentType: String, length: Long, range: Pair<Long, Long?>?, total: Long?) {
        val head = StringBuilder()
        head.append("HTTP/1.1 ").append(status).append(' ').append(reasonOf(status)).append("\r\n")
        head.append("Content-Type: ").append(contentType).append("\r\n")
        head.append("Accept-Ranges: bytes\r\n")
        // A negative length leaves out Content-Length. The connection then closes, and its end
        // marks the end of the body.
        if (length >= 0L) head.append("Content-Length: ").append(length).append("\r\n")
        if (status == 206 && range != null) {
            head.append("Content-Range: bytes ").append(range.first).append('-')
                .append(range.second ?: "").append('/').append(total ?: "*").append("\r\n")
        }
        // Error replies and bodies of unknown length ask the kernel to close the connection.
        if (length < 0L || status >= 400) head.append("Connection: close\r\n")
        head.append("\r\n")
        output.write(head.toString().toByteArray(Charsets.US_ASCII))
        output.flush()
    }

    companion object {
        /**
         * Captures the quoted value of a URI attribute.
         */
        private val URI_ATTRIBUTE = Regex("URI=\"([^\"]*)\"")

        private fun isSafePathChar(c: Char): Boolean = c.isLetterOrDigit() || c in "._-"

        private fun reasonOf(status: Int): String = when (status) {
            200 -> "OK"
            206 -> "Partial Content"
            404 -> "Not Found"
            in 400..499 -> "Client Error"
            else -> "Bad Gateway"
        }

        /**
         * Hosts are lowercased so that keys such as failedHosts match whatever case the url used.
         */
        private fun hostOf(url: String): String? = Uri.parse(url).host?.lowercase(Locale.ROOT)

        private fun looksLikePlaylistPath(url: String): Boolean {
            val path = Uri.parse(url).path.orEmpty().lowercase(Locale.ROOT)
            return path.endsWith(".m3u8") || path.endsWith(".m3u")
        }

        private fun contentTypeOf(url: String): String {
            val path = Uri.parse(url).path.orEmpty().lowercase(Locale.ROOT)
            return when {
                path.endsWith(".ts") -> "video/mp2t"
                path.endsWith(".m4s") || path.endsWith(".mp4") -> "video/mp4"
                path.endsWith(".wav") -> "audio/wav"
                else -> "application/octet-stream"
            }
        }

        /**
         * The chain is capped at 8 causes, so a cyclic cause chain cannot loop forever.
         */
        private fun Throwable.causeChain(): List<Throwable> = generateSequence(this) { it.cause }.take(8).toList()

        /** A url the kernel may be given as is: http(s), a file or a [GarlenexVirtualUri], with no blanks or control characters. */
        fun isKernelSafeUri(uri: String): Boolean {
            // Blank urls, and urls with whitespace or control characters anywhere, are refused
            // before the scheme is checked.
            if (uri.isBlank() || uri.any { it.isWhitespace() || it.isISOControl() }) return false
            val scheme = Uri.parse(uri).scheme?.lowercase(Locale.ROOT)
            return scheme == "http" || scheme == "https" || scheme == "file" || GarlenexVirtualUri.isVirtual(uri)
        }

        /** Only http(s) sources go through the gateway. */
        fun canProxy(uri: String, scheme: String?): Boolean =
            uri.isNotBlank() && (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true))

        /** The one variant of a master playlist, or null if it has none or several. */
        fun singleVariantUriOrNull(manifest: String): String? {
            val lines = manifest.lines().map { it.trim() }
            // For each EXT-X-STREAM-INF, this takes the next line that is neither empty nor a tag.
            // One such tag followed by "low/index.m3u8" gives that line unresolved. Two tags give
            // null.
            val variants = lines.mapIndexedNotNull { index, line ->
                if (!line.startsWith("#EXT-X-STREAM-INF")) return@mapIndexedNotNull null
                lines.drop(index + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
            }
            return variants.singleOrNull()
        }

        /** The upstream HTTP status an error carries in its cause chain, if any. */
        fun upstreamStatusOrNull(error: Throwable): Int? =
            error.causeChain().filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.responseCode
    }
}
