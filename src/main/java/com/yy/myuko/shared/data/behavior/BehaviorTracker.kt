package com.yy.myuko.shared.data.behavior

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.behavior.api.BehaviorReportApi
import com.yy.myuko.shared.data.behavior.catalog.TelemetryPoint
import com.yy.myuko.shared.data.behavior.gate.TelemetryGate
import com.yy.myuko.shared.data.behavior.model.BehaviorEventDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

/**
 * Collects behaviour events and reports them in batches: when [BATCH_SIZE] events are waiting,
 * every [FLUSH_INTERVAL_MS] and when the app leaves the foreground ([visible] turns false). A batch
 * that fails to send is kept in [pending] and sent again at the next start and flush. [piggyback]
 * hands over channel-anomaly events that ride along with a batch (frozen when the app goes to the
 * background).
 */
class BehaviorTracker(
    private val api: BehaviorReportApi,
    private val scope: CoroutineScope,
    private val sessionProvider: () -> String?,
    private val telemetryGate: TelemetryGate? = null,
    private val visible: StateFlow<Boolean>,
    private val pending: BehaviorPendingQueue,
    private val piggyback: (freeze: Boolean) -> List<BehaviorEventDto>? = { null },
) {
    private val lock = Any()
    private val buffer = ArrayList<BehaviorEventDto>()
    private val sending = Mutex()
    private var started = false

    /** Starts the periodic and background flushes and replays what an earlier run left pending. */
    fun start() {
        synchronized(lock) {
            if (started) return
            started = true
        }
        scope.launch { flush(freeze = false) }
        scope.launch {
            while (true) {
                delay(FLUSH_INTERVAL_MS)
                flush(freeze = false)
            }
        }
        scope.launch {
            visible.drop(1).filter { !it }.collect { flush(freeze = true) }
        }
    }

    /** A list, video or player event. */
    fun track(
        eventType: String,
        videoId: String? = null,
        episodeNum: Int? = null,
        position: Int? = null,
        source: String? = null,
        durationMs: Number? = null,
        extras: Map<String, String>? = null,
        appVersion: String? = null,
    ) = record(
        BehaviorEventDto(
            eventType = eventType,
            clientTime = currentTimeMillis(),
            objId = videoId,
            episodeNum = episodeNum,
            position = position,
            source = source,
            durationMs = durationMs?.toLong(),
            appVersion = appVersion,
            properties = extras,
        ),
    )

    /** A page event on the object [objId], with [scene], string [properties] or a JSON [extra]. */
    fun track(
        name: String,
        objId: String? = null,
        page: String? = null,
        scene: String? = null,
        properties: Map<String, String>? = null,
        extra: JsonObject? = null,
    ) = record(
        BehaviorEventDto(
            eventType = name,
            clientTime = currentTimeMillis(),
            objId = objId,
            page = page,
            scene = scene,
            properties = properties,
            extra = extra,
        ),
    )

    /** A telemetry point; dropped while the client config switches it off. */
    fun emit(point: TelemetryPoint, scene: String? = null) {
        val enabled = telemetryGate?.isEnabled(point) ?: point.defaultEnabled
        if (!enabled) return
        record(BehaviorEventDto(eventType = point.eventType, clientTime = currentTimeMillis(), scene = scene))
    }

    private fun record(event: BehaviorEventDto) {
        val full = synchronized(lock) {
            buffer += event
            buffer.size >= BATCH_SIZE
        }
        if (full) scope.launch { flush(freeze = false) }
    }

    /** Sends what is pending from earlier batches, then the buffer (with any piggyback events). */
    suspend fun flush(freeze: Boolean) = sending.withLock {
        for (segment in runCatching { pending.list() }.getOrDefault(emptyList())) {
            if (api.report(segment.events).isLeft()) return@withLock
            runCatching { pending.delete(segment.id) }
        }
        val session = runCatching { sessionProvider() }.getOrNull()
        val events = synchronized(lock) {
            buffer.toList().also { buffer.clear() }
        }.map { it.copy(sessionId = it.sessionId ?: session) } +
            runCatching { piggyback(freeze) }.getOrNull().orEmpty()
        if (events.isEmpty()) return@withLock
        if (api.report(events).isLeft()) {
            val segment = BehaviorPendingSegment(id = "${currentTimeMillis()}-${events.size}", events = events)
            runCatching { pending.save(segment) }.onFailure { log.w(it) { "behavior_pending_save_failed" } }
        }
    }

    private companion object {
        const val BATCH_SIZE = 20
        const val FLUSH_INTERVAL_MS = 30_000L
        val log = logger("BehaviorTracker")
    }
}
