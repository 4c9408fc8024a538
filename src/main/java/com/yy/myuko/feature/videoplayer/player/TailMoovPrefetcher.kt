/*
 * Downloads the byte range from a computed tail start to the end of a resource into a store entry,
 * on executor threads, once TailMoov can place that start from head bytes. The head bytes are
 * either supplied to maybeStart or read upstream by probeHeadAndStart, which then calls
 * maybeStart. maybeStart creates the entry and submits fetch, which reads a primary region and
 * reconnects after stalls. A shared watchdog may hand the rest of the range to fetchTail through
 * startSplit, so two connections fill one entry. Scheduled timers interrupt workers through the
 * cancel callback, and each worker clears its interrupt flag before it returns to the pool.
 */
package com.yy.myuko.feature.videoplayer.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min

/**
 * capMs bounds a whole fetch and also the wait for a split to settle; stallMs is the no-progress
 * window that triggers an interrupt; stallBackoffMs receives the 1-based reconnect count.
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
class TailMoovPrefetcher(
    private val store: TailMoovStore,
    private val factory: DataSource.Factory,
    private val cancel: (Thread) -> Unit,
    private val executor: ExecutorService,
    private val scheduler: ScheduledExecutorService,
    private val log: (String) -> Unit = {},
    private val capMs: Long = 20_000L,
    private val stallMs: Long = 2_000L,
    private val maxStallReconnects: Int = 3,
    private val stallBackoffMs: (Int) -> Long = TailMoov::stallBackoffMs,
    private val splitCheckMs: Long = 1_500L,
) {
    // Tail keys whose head probe is queued or running, so concurrent probeHeadAndStart calls for
    // the same key submit only one probe.
    private val probing = ConcurrentHashMap.newKeySet<String>()

    // Returns true only when a new store entry was created and the executor accepted its fetch; a
    // null from TailMoov or from store.begin returns false before anything is submitted.
    fun maybeStart(
        uri: String,
        head: ByteArray,
        total: Long,
        tag: String,
        owner: Any,
        headCachePolicy: Boolean,
        upstreamUri: String,
    ): Boolean {
        val moovStart = TailMoov.moovStartOrNull(head, total) ?: return false
        val tailKey = TailMoov.tailKeyOrNull(uri) ?: return false
        val entry = store.begin(tailKey, total, tag, owner, headCachePolicy, TailMoov.tailStart(total, moovStart))
            ?: return false
        val host = Uri.parse(uri).host?.lowercase(Locale.ROOT)
        // Query key names are logged only when the tail key has no '?'; otherwise the logged value
        // is empty.
        log(
            "TAILKEY host=$host droppedQueryKeys=" + if (tailKey.contains('?')) {
                ""
            } else {
                TailMoov.queryKeyNames(uri)
            },
        )
        return try {
            executor.execute { fetch(upstreamUri, entry) }
            true
        } catch (_: RejectedExecutionException) {
            // A rejected task would leave the entry in the store with no worker filling it, so it
            // is discarded.
            store.discard(entry)
            false
        }
    }

    // Returns true once a probe is queued, not when a prefetch starts; returns false if no tail
    // key can be built, the store already holds an entry for this key, total and tag, or a probe
    // for the key is in flight.
    fun probeHeadAndStart(
        uri: String,
        total: Long,
        tag: String,
        owner: Any,
        headCachePolicy: Boolean,
        upstreamUri: String,
    ): Boolean {
        val tailKey = TailMoov.tailKeyOrNull(uri) ?: return false
        if (store.lookup(tailKey, total, tag) != null || !probing.add(tailKey)) return false
        return try {
            executor.execute {
                val worker = Thread.currentThread()
                // The 5-second guard cancels the worker if the upstream hangs; finally cancels the
                // guard on every outcome.
                val guard = scheduler.schedule({ cancel(worker) }, 5_000L, TimeUnit.MILLISECONDS)
                val probe = factory.createDataSource()
                try {
                    probe.open(DataSpec.Builder().setUri(upstreamUri).setPosition(0).setLength(256L).build())
                    val buffer = ByteArray(256)
                    var filled = 0
                    // Loops because a read may return fewer bytes than asked; a resource shorter
                    // than 256 bytes ends the loop with filled below 256.
                    while (filled < buffer.size) {
                        val read = probe.read(buffer, filled, buffer.size - filled)
                        if (read == C.RESULT_END_OF_INPUT) break
                        filled += read
                    }
                    // Only a full 256-byte head is passed to maybeStart, which submits fetch as a
                    // separate task.
                    val started = filled == buffer.size &&
                        maybeStart(uri, buffer, total, tag, owner, headCachePolicy, upstreamUri)
                    log("尾块补探头 filled=$filled started=$started total=$total")
                } catch (e: Exception) {
                    log("尾块补探头失败 ${e::class.simpleName}")
                } finally {
                    guard.cancel(false)
                    // The key is released only after maybeStart has run, so a second probe cannot
                    // start while the entry is being created.
                    probing.remove(tailKey)
                    runCatching { probe.close() }
                    // Clears any interrupt left by the guard so the pooled thread does not carry
                    // it into its next task.
                    Thread.interrupted()
                }
            }
            true
        } catch (_: RejectedExecutionException) {
            probing.remove(tailKey)
            false
        }
    }

    // Settles the entry as DONE or FAILED, except when append returns false or the entry leaves
    // RUNNING; in those cases it returns without calling finish.
    private fun fetch(
        upstreamUri: String,
        entry: TailMoovStore.Entry,
    ) {
        val worker = Thread.currentThread()
        entry.attachWorker(worker)
        // The worker is attached before the state is read; an entry that is no longer RUNNING is
        // released without opening a connection.
        if (entry.state != TailMoovStore.State.RUNNING) {
            entry.detachWorker()
            Thread.interrupted()
            return
        }
        val startNanos = System.nanoTime()
        // After capMs the cap fails an entry that is still RUNNING and interrupts all its workers
        // through interruptAll.
        val cap = scheduler.schedule({
            if (entry.state == TailMoovStore.State.RUNNING) {
                entry.finish(TailMoovStore.State.FAILED)
                entry.interruptAll(cancel)
            }
        }, capMs, TimeUnit.MILLISECONDS)
        val lastProgressNanos = AtomicLong(System.nanoTime())
        val stalled = AtomicBoolean(false)
        val splitting = AtomicBoolean(false)
        // 一个 watchdog 兼顾停滞保护与尾块拆分触发。
        val watchEvery = maxOf(10L, minOf(stallMs / 4, splitCheckMs))
        val watchdog = scheduler.scheduleWithFixedDelay({
            val state = entry.state
            // Stall checks pause while the worker waits in awaitSplitSettled, and while a flagged
            // stall has not yet been consumed by the catch block.
            if (state == TailMoovStore.State.RUNNING && !stalled.get() && !splitting.get() &&
                System.nanoTime() - lastProgressNanos.get() >= stallMs * 1_000_000L
            ) {
                stalled.set(true)
                entry.interruptWorker(cancel)
            }
            // A split is considered only while none has been tried, set or is running;
            // splitAtOrNull chooses the offset from filled, size, elapsed ms and splitCheckMs.
            if (entry.state == TailMoovStore.State.RUNNING && !entry.splitTried &&
                entry.splitOffset < 0 && !entry.splitRunning
            ) {
                val elapsed = (System.nanoTime() - startNanos) / 1_000_000L
                val candidate = TailMoov.splitAtOrNull(entry.filled, entry.bytes.size, elapsed, splitCheckMs)
                if (candidate != null) {
                    startSplit(upstreamUri, entry, candidate)
                }
            }
        }, watchEvery, watchEvery, TimeUnit.MILLISECONDS)
        var reconnects = 0
        try {
            while (true) {
                val source = factory.createDataSource()
                try {
                    // Each connection resumes at start plus filled and requests everything up to
                    // total, so bytes already appended are never requested again.
                    val position = entry.start + entry.filled
                    source.open(
                        DataSpec.Builder()
                            .setUri(upstreamUri)
                            .setPosition(position)
                            .setLength(entry.total - position)
                            .build(),
                    )
                    val buffer = ByteArray(64 * 1024)
                    var endOfInput = false
                    // Reads stop at primaryLimit, so bytes past it are filled only after
                    // awaitSplitSettled; toRead never exceeds the 64 KiB buffer.
                    while (entry.filled < entry.primaryLimit()) {
                        val toRead = min(buffer.size, entry.primaryLimit() - entry.filled)
                        val read = source.read(buffer, 0, toRead)
                        if (read == C.RESULT_END_OF_INPUT) {
                            endOfInput = true
                            break
                        }
                        if (read > 0) lastProgressNanos.set(System.nanoTime())
                        // A false append ends the task without finish; the outer finally still
                        // cancels the timers and detaches the worker.
                        if (!entry.append(buffer, read)) return
                    }
                    // DONE requires filled to equal the size exactly, so an early end of input
                    // gives FAILED.
                    if (endOfInput || entry.filled >= entry.bytes.size) {
                        runCatching { source.close() }
                        entry.finish(
                            if (entry.filled == entry.bytes.size) TailMoovStore.State.DONE else TailMoovStore.State.FAILED,
                        )
                        log(
                            "tail moov prefetch done bytes=${entry.filled} reconnects=$reconnects split=${entry.splitOffset} ms=${(System.nanoTime() - startNanos) / 1_000_000L}",
                        )
                        return
                    }
                    // 主区已读满而整体未满：关闭本连接，等待尾块拆分落定后再决定。
                    runCatching { source.close() }
                    // The flag keeps the watchdog from counting the wait as a stall, and the
                    // baseline reset keeps the wait from being charged to the next read.
                    splitting.set(true)
                    try {
                        entry.awaitSplitSettled(capMs)
                    } finally {
                        splitting.set(false)
                        lastProgressNanos.set(System.nanoTime()) // 重置进度基线
                    }
                    if (entry.state != TailMoovStore.State.RUNNING) return
                    // The tail connection may have completed the entry during the wait; otherwise
                    // the loop reopens at start plus filled.
                    if (entry.filled >= entry.bytes.size) {
                        runCatching { source.close() }
                        entry.finish(
                            if (entry.filled == entry.bytes.size) TailMoovStore.State.DONE else TailMoovStore.State.FAILED,
                        )
                        log(
                            "tail moov prefetch done bytes=${entry.filled} reconnects=$reconnects split=${entry.splitOffset} ms=${(System.nanoTime() - startNanos) / 1_000_000L}",
                        )
                        return
                    }
                } catch (e: Exception) {
                    // Only exceptions that follow a watchdog stall are retried, and compareAndSet
                    // also clears the flag for the next round; any other exception goes to the
                    // outer catch.
                    if (!stalled.compareAndSet(true, false)) throw e
                    // No retry happens once the entry has left RUNNING, after maxStallReconnects
                    // attempts, or when an upstream status can be read from the exception.
                    if (entry.state != TailMoovStore.State.RUNNING || reconnects >= maxStallReconnects ||
                        GarlenexPlaybackGateway.upstreamStatusOrNull(e) != null
                    ) {
                        throw e
                    }
                    // 重连前重置进度基线，避免等待期间被判为停滞。
                    lastProgressNanos.set(System.nanoTime())
                    reconnects++
                    Thread.interrupted()
                    log("tail moov stall reconnect n=$reconnects bytes=${entry.filled}")
                    // The backoff receives 1 on the first reconnect, 2 on the second, and so on;
                    // an interrupt during the sleep propagates to the outer catch.
                    Thread.sleep(stallBackoffMs(reconnects))
                    if (entry.state != TailMoovStore.State.RUNNING) return
                    lastProgressNanos.set(System.nanoTime()) // 续连前同样置新基线
                } finally {
                    // The source may already be closed above; runCatching absorbs errors from
                    // closing it again.
                    runCatching { source.close() }
                }
            }
        } catch (e: Exception) {
            // Every exception that escapes marks the entry FAILED; the logged status is "-" when
            // none can be extracted.
            entry.finish(TailMoovStore.State.FAILED)
            val status = GarlenexPlaybackGateway.upstreamStatusOrNull(e) ?: "-"
            log("tail moov prefetch failed bytes=${entry.filled} reconnects=$reconnects status=$status ${e::class.simpleName}")
        } finally {
            // Runs on every exit, including early returns, so neither timer outlives the task.
            cap.cancel(false)
            watchdog.cancel(false)
            entry.detachWorker()
            Thread.interrupted()
        }
    }

    // A false from trySplit starts nothing; if the executor rejects the task, endSplit releases
    // the split marker.
    private fun startSplit(
        upstreamUri: String,
        entry: TailMoovStore.Entry,
        offset: Int,
    ) {
        if (!entry.trySplit(offset)) return
        // The log shows the absolute position, start plus the relative offset.
        log("tail moov split at=${entry.start + offset} filled=${entry.filled} size=${entry.bytes.size}")
        try {
            executor.execute { fetchTail(upstreamUri, entry, offset) }
        } catch (_: RejectedExecutionException) {
            entry.endSplit() // 执行器拒收时释放拆分标记
        }
    }

    // Fills the entry from start plus offset toward total through appendTail; failures are only
    // logged and never change the entry state here, and endSplit runs on every exit.
    private fun fetchTail(
        upstreamUri: String,
        entry: TailMoovStore.Entry,
        offset: Int,
    ) {
        val worker = Thread.currentThread()
        entry.attachTailWorker(worker)
        val lastProgressNanos = AtomicLong(System.nanoTime())
        // 尾块连接自带停滞看门狗。
        val watchEvery = maxOf(10L, stallMs / 4)
        val watchdog = scheduler.scheduleWithFixedDelay({
            // On a stall it both calls cancel and interrupts the thread, and it keeps firing until
            // finally cancels it.
            if (System.nanoTime() - lastProgressNanos.get() >= stallMs * 1_000_000L) {
                cancel(worker)
                worker.interrupt()
            }
        }, watchEvery, watchEvery, TimeUnit.MILLISECONDS)
        // Created before the state check, so finally can close it after the early return too.
        val source = factory.createDataSource()
        try {
            if (entry.state != TailMoovStore.State.RUNNING) return
            val position = entry.start + offset
            source.open(
                DataSpec.Builder()
                    .setUri(upstreamUri)
                    .setPosition(position)
                    .setLength(entry.total - position)
                    .build(),
            )
            val buffer = ByteArray(64 * 1024)
            // Stops when tailComplete reports the range done, at end of input, or when appendTail
            // refuses the data.
            while (!entry.tailComplete()) {
                val read = source.read(buffer, 0, buffer.size)
                if (read == C.RESULT_END_OF_INPUT) break
                if (read > 0) lastProgressNanos.set(System.nanoTime())
                if (!entry.appendTail(buffer, read)) break
            }
            log("tail moov split part done complete=${entry.tailComplete()} filled=${entry.filled}")
        } catch (e: Exception) {
            log("tail moov split part failed ${e::class.simpleName} status=${GarlenexPlaybackGateway.upstreamStatusOrNull(e) ?: "-"}")
        } finally {
            watchdog.cancel(false)
            runCatching { source.close() }
            entry.endSplit()
            // Clears the watchdog's interrupt before the thread returns to the executor.
            Thread.interrupted()
        }
    }
}
