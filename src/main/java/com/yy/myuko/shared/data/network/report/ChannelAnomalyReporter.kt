/*
 * Submitted events pass through the aggregator, are filtered by their telemetry switch, saved to
 * the pending queue and uploaded by one coroutine at a time under a mutex. A plain lock guards
 * queue access between that coroutine and piggyback takers. Events leave the queue only after an
 * upload reports success or a piggyback takes them.
 */
package com.yy.myuko.shared.data.network.report

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.behavior.catalog.TelemetryPoint
import com.yy.myuko.shared.data.behavior.model.BehaviorEventDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 通道异常上报：各 sink 经 [submit] 交来 [ChannelAnomalyEvent]，先在 [aggregator] 里合并，开关
 * （[isEnabled]，按 status 对应的 [TelemetryPoint]）放行的逐条存入待上报队列，再经 [uploader] 发出，发出后删除。
 * 后台网络多半被系统拦截时（[isBackgroundNetworkBlocked]）不直接发，留在队列里由行为上报批次经
 * [takePiggyback] 带走。[start] 补发上次进程留下的积压。
 */
internal class ChannelAnomalyReporter(
    private val aggregator: ChannelAnomalyAggregator,
    pending: ChannelAnomalyPendingQueue,
    private val uploader: suspend (List<ChannelAnomalyEvent>) -> Boolean,
    private val scope: CoroutineScope,
    private val isEnabled: (TelemetryPoint) -> Boolean,
    private val isBackgroundNetworkBlocked: () -> Boolean = { false },
    private val drainPiggybackEvents: (List<ChannelAnomalyEvent>) -> List<BehaviorEventDto>,
) {
    internal val store: ChannelAnomalyPendingQueue = pending
    internal val log: Logger = logger("ChannelAnomalyReporter")

    // Guards the pending store between the upload coroutine and the tracker's piggyback call.
    private val storeLock = Any()
    private val uploading = Mutex()
    // This flag is set under storeLock, so concurrent start calls launch the backlog upload only
    // once.
    private var started = false

    fun start() {
        synchronized(storeLock) {
            if (started) return
            started = true
        }
        scope.launch { uploadPending() }
    }

    fun submit(event: ChannelAnomalyEvent) {
        aggregator.add(event)
        scope.launch {
            // The whole buffer is drained, so one launch may carry events from other submit calls,
            // and a later launch may find nothing left.
            val allowed = allowedOf(aggregator.drain())
            if (allowed.isEmpty()) return@launch
            saveAllowedEvents(allowed)
            uploadPending()
        }
    }

    /**
     * 行为上报批次带走的事件：待上报队列里的全部事件（[freeze] 时连同合并缓冲里尚未入队的），转为行为事件后
     * 从队列删除；没有时为 null。
     */
    fun takePiggyback(freeze: Boolean): List<BehaviorEventDto>? {
        // This runs under storeLock, the same lock uploadPending holds around its list and delete
        // steps.
        val taken = synchronized(storeLock) {
            val buffered = if (freeze) allowedOf(aggregator.drain()) else emptyList()
            val stored = runCatching { store.list() }.getOrDefault(emptyList())
            val ids = stored.mapTo(HashSet()) { it.id }
            // A buffered event whose id is already stored is dropped, so an event that is both
            // stored and buffered is taken once.
            val events = stored + buffered.filter { it.id !in ids }
            stored.forEach { event -> runCatching { store.delete(event.id) } }
            events
        }
        if (taken.isEmpty()) return null
        log.i { "channel_anomaly piggyback n=${taken.size} freeze=$freeze" }
        return drainPiggybackEvents(taken)
    }

    // The mutex keeps uploads one at a time. A deferred or failed upload leaves events queued for
    // the next submit, start or piggyback.
    private suspend fun uploadPending() = uploading.withLock {
        // A check that throws counts as not blocked, so the upload goes ahead.
        if (runCatching(isBackgroundNetworkBlocked).getOrDefault(false)) {
            log.i { "channel_anomaly upload deferred: background network blocked" }
            return@withLock
        }
        val events = synchronized(storeLock) { runCatching { store.list() }.getOrDefault(emptyList()) }
        if (events.isEmpty()) return@withLock
        val ok = runCatching { uploader(events) }.getOrElse { throwable ->
            log.w(throwable) { "channel_anomaly upload failed n=${events.size}" }
            false
        }
        if (!ok) return@withLock
        // Only the events listed before sending are deleted; events saved during the upload stay
        // for a later pass.
        synchronized(storeLock) { events.forEach { event -> runCatching { store.delete(event.id) } } }
        log.i { "channel_anomaly uploaded n=${events.size}" }
    }

    private fun allowedOf(events: List<ChannelAnomalyEvent>): List<ChannelAnomalyEvent> = events.filter { event ->
        // A status without its own telemetry point is always allowed.
        val point = TelemetryPoint.entries.firstOrNull { it.eventType == event.status } ?: return@filter true
        // If the switch lookup throws, the point's default setting decides.
        runCatching { isEnabled(point) }.getOrDefault(point.defaultEnabled)
    }
}
