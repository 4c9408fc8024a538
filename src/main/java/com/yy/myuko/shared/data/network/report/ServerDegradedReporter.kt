/*
 * Collects server-health events and turns each reportable one into at most one anomaly report per
 * dedup key per day. Reports are also capped at six per rolling hour. Each call reads the
 * persisted state text, changes the dedup map, the recent send times and the pending queue, and
 * writes it back. All of this happens inside one lock, while submit runs after the lock is
 * released. Events that the hourly cap holds back stay pending until a scheduled flush releases
 * them. A flush also runs at the start of each offer unless one is already scheduled.
 */
package com.yy.myuko.shared.data.network.report

import com.yy.myuko.api.heartbeat.probe.ServerDegradedEvent
import com.yy.myuko.api.heartbeat.probe.ServerDegradedKind
import com.yy.myuko.api.heartbeat.probe.ServerDegradedSink
import com.yy.myuko.api.heartbeat.probe.nodeAddressOrEmpty
import com.yy.myuko.core.platform.logger
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * 集群健康变化的上报：实现 [ServerDegradedSink]。
 *
 * 事件先经每日去重（[DailyOnceGate]，去重记录存于 [ServerDegradedLog.seen]），再映射为 [ChannelAnomalyEvent]
 * 进入待上报队列；[release] 按滚动一小时内的发送上限出队。量控状态与待上报队列在锁内同步经 [writeLog] 落盘，
 * 出队事件在锁外经 [submit] 逐条发出。被上限挡住的积压由 [schedule] 排期后补发。
 */
class ServerDegradedReporter(
    private val submit: (ChannelAnomalyEvent) -> Unit,
    private val readLog: () -> String?,
    private val writeLog: (String) -> Unit,
    private val networkFields: () -> Map<String, String> = { emptyMap() },
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    /** 延迟执行 flush 的调度器（默认立即执行 block）。 */
    private val schedule: (delayMs: Long, block: () -> Unit) -> Unit = { _, b -> b() },
) : ServerDegradedSink {

    private val log = logger("ServerDegradedReporter")
    // Guards flushScheduled, sequence and every read-modify-write of the persisted state, so two
    // callers cannot overwrite each other's changes.
    private val lock = Any()
    // Counts up once per admitted event inside the lock, which keeps ids distinct within this
    // instance even when two events share a timestamp.
    private var sequence = 0

    /** 补发 flush 是否已排期（防重复排期；flush 执行时复位）。 */
    private var flushScheduled = false

    // Every failure is caught and logged, so a broken sink or a broken store never reaches the
    // caller.
    override fun offer(event: ServerDegradedEvent) {
        try {
            offerOrThrow(event)
        } catch (error: Throwable) {
            log.w(error) { "server_degraded offer failed kind=${event.kind.wire}" }
        }
    }

    private fun offerOrThrow(event: ServerDegradedEvent) {
        // The flag is only read under the lock; flush takes the same lock itself, so it is called
        // after this block has ended.
        val flushScheduled = synchronized(lock) { this.flushScheduled }
        if (!flushScheduled) flush()  // 未排期时先出队已有积压，再处理本次事件
        // Events whose kind is not reported still trigger the backlog flush above, but they are
        // never stored.
        if (!event.kind.reported) {
            log.i { "server_degraded not_reported kind=${event.kind.wire} node=${event.node}" }
            return
        }
        admit(event, nowMs())
    }

    /**
     * 锁内：每日去重 → 事件→ChannelAnomalyEvent 入队 → [release] 出队 → 状态落盘；锁外逐条 submit。
     * 节点跌落/恢复成对：入队一方时清掉同节点相反一方的去重记录，使其当日可再次上报。
     */
    private fun admit(event: ServerDegradedEvent, now: Long) {
        val promoted: ChannelAnomalyEvent?
        val released: List<ChannelAnomalyEvent>
        synchronized(lock) {
            val currentTime = nowMs()
            val state = readState()
            // The dedup check runs against freshly read state, so an event that is rejected leaves
            // nothing to write.
            val (admitted, gateSeen) = DailyOnceGate.admit(event.dedupKey, currentTime, state.seen)
            if (!admitted) {
                return  // 当日已上报过同一去重键
            }
            val opposite = when (event.kind) {
                ServerDegradedKind.NODE_RECOVERED -> ServerDegradedKind.NODE_CONSECUTIVE_FAIL
                ServerDegradedKind.NODE_CONSECUTIVE_FAIL -> ServerDegradedKind.NODE_RECOVERED
                else -> null
            }
            // This removes the opposite kind's key, built as wire|node; for example,
            // NODE_RECOVERED on node n lets a new NODE_CONSECUTIVE_FAIL for n through on the same
            // day.
            val seen = opposite?.let { gateSeen - "${it.wire}|${event.node}" } ?: gateSeen
            promoted = event.toAnomaly(eventTime = now, clientTime = currentTime, sequence = ++sequence)
            val afterRelease = release(state.copy(
                seen = seen,
                pending = state.pending + promoted,
            ), currentTime)
            released = afterRelease.first
            // The state is persisted before anything is submitted, so a later reader never sees an
            // event as both released and still pending.
            writeLog(json.encodeToString(ServerDegradedLog.serializer(), afterRelease.second))
        }
        // submit runs outside the lock, so a slow or re-entrant callback cannot block other
        // offers.
        released.forEach(submit)
        scheduleFlushIfHeld()  // 仍有积压 → 排期补发
        if (promoted == null) return
        // The same id shows whether the new event went out in this round or is waiting behind the
        // cap.
        if (released.any { it.id == promoted.id }) {
            log.i { "server_degraded queued kind=${event.kind.wire} node=${event.node} fail=${event.failKind}" }
        } else {
            log.i { "server_degraded held kind=${event.kind.wire} (hourly cap)" }
        }
    }

    /**
     * 出队补发：读落盘状态 → [release] 在上限内放行 → 有变化时回写 → 锁外逐条 submit。
     * 返回本轮已发送列表。
     */
    private fun flush(): List<ChannelAnomalyEvent> {
        val released: List<ChannelAnomalyEvent>
        synchronized(lock) {
            // The flag is cleared first, so a backlog left after this round can be scheduled
            // again.
            flushScheduled = false
            val state = readState()
            if (state.pending.isEmpty()) return emptyList()
            val result = release(state, nowMs())
            released = result.first
            val updated = result.second
            // A write is still needed when nothing is released, because release may have dropped
            // expired send times or pending events.
            if (released.isNotEmpty() || updated != state) {
                writeLog(json.encodeToString(ServerDegradedLog.serializer(), updated))
            }
        }
        released.forEach(submit)
        return released
    }

    /**
     * 有积压（pending 非空）且未排期 → 排期补发。延迟取最早一次发送滑出一小时窗口的剩余时长
     * （无发送记录则为 0），限制在 0..1 小时内。
     */
    private fun scheduleFlushIfHeld() {
        val delay: Long
        synchronized(lock) {
            if (flushScheduled) return
            val state = readState()
            if (state.pending.isEmpty()) return
            flushScheduled = true
            val currentTime = nowMs()
            // With no recent sends, firstOpening is now, so the delay becomes a full hour.
            val firstOpening = state.sent.minOrNull() ?: currentTime
            // Example: the earliest send is 1_000_000 and now is 2_800_000, which gives 1_000_000
            // + 3_600_000 − 2_800_000 = 1_800_000 ms.
            delay = (firstOpening + 3_600_000L - currentTime)
                .coerceIn(0L, 3_600_000L)
        }
        schedule(delay) {
            try {
                val sent = flush()
                // A round that sends nothing does not reschedule; the next offer's leading flush
                // picks the backlog up again.
                if (sent.isNotEmpty()) scheduleFlushIfHeld()  // 还有积压 → 排下一轮
            } catch (error: Throwable) {
                log.w(error) { "server_degraded flush failed" }
            }
        }
    }

    /** 读取落盘状态：缺失或无法解析时返回空状态；兼容旧版「去重键→时间」裸 map 格式。 */
    private fun readState(): ServerDegradedLog {
        // A missing or malformed record gives an empty state, which resets dedup, the cap and the
        // queue.
        val text = readLog() ?: return ServerDegradedLog()
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return ServerDegradedLog()
        return runCatching {
            // An empty object counts as the new format, because all of its zero keys pass this
            // check.
            if (obj.keys.all { it in STATE_KEYS }) {
                json.decodeFromJsonElement(ServerDegradedLog.serializer(), obj)
            } else {
                ServerDegradedLog(seen = json.decodeFromJsonElement(legacySerializer, obj))
            }
        }.getOrDefault(ServerDegradedLog())
    }

    /**
     * 逐条出队：只保留一小时内的发送记录与一天内的待上报事件（最多最近 20 条），
     * 一小时内最多发送 6 条；出队事件在 extra 中盖上执行时刻 `client_time`。
     */
    private fun release(state: ServerDegradedLog, now: Long): Pair<List<ChannelAnomalyEvent>, ServerDegradedLog> {
        val sent = state.sent.filter {
            // Send times that are in the future or older than an hour no longer count toward the
            // cap.
            it <= now && now - it < 3_600_000L
        }.toMutableList()
        val pending = state.pending
            .filter { it.firstAtMs <= now && now - it.firstAtMs < 86_400_000L }
            .takeLast(20)
            .toMutableList()
        val released = mutableListOf<ChannelAnomalyEvent>()
        // Example: four sends in the window and five pending events release two, which leaves
        // three pending.
        while (pending.isNotEmpty() && sent.size < 6) {
            val next = pending.removeAt(0)
            // The release time overwrites any client_time already stored in extra.
            released += next.copy(extra = next.extra + ("client_time" to now.toString()))
            sent += now
        }
        return released to state.copy(sent = sent, pending = pending)
    }

    /** 服务端 [ServerDegradedEvent] → [ChannelAnomalyEvent]。 */
    private fun ServerDegradedEvent.toAnomaly(eventTime: Long, clientTime: Long, sequence: Int): ChannelAnomalyEvent {
        // id：13 位补零的入队时刻 + "_d" + 5 位补零序号
        val id = "${clientTime.coerceAtLeast(0).toString().padStart(13, '0')}_d${sequence.toString().padStart(5, '0')}"
        val status = ChannelAnomalyKind.SERVER_DEGRADED
        val action = kind.wire
        // If the network provider throws, the report is still built, just with an empty network
        // map.
        val network = runCatching { networkFields() }.getOrDefault(emptyMap())
        val extra = buildMap {
            nodeAddressOrEmpty(node).takeIf { it.isNotEmpty() }?.let { put("node", it) }
            if (failKind.isNotEmpty()) put("fail_type", failKind)
            put("tenant", tenant)
            available?.let { put("avail_nodes", it.toString()) }
            total?.let { put("total_nodes", it.toString()) }
            failCount?.let { put("fail_count", it.toString()) }
            // 相对时长换算为绝对时刻
            firstFailAgoMs?.let { put("first_fail_at", (eventTime - it).toString()) }
            lastFailAgoMs?.let { put("last_fail_at", (eventTime - it).toString()) }
            if (kind == ServerDegradedKind.NODE_RECOVERED) put("recovered_at", eventTime.toString())
            downMs?.let { put("down_ms", it.toString()) }
            if (probeKind.isNotEmpty()) put("probe_kind", probeKind)
            rttMs?.let { put("rtt_ms", it.toString()) }
        }
        return ChannelAnomalyEvent(
            id = id, status = status, reason = action, module = "device.heartbeat",
            firstAtMs = eventTime, lastAtMs = eventTime,
            network = network, extra = extra,
        )
    }

    companion object {
        // 新格式落盘对象的全部键；出现其他键即视为旧版裸 map
        private val STATE_KEYS = setOf("seen", "sent", "pending")
        /**
         * Unknown fields inside the decoded objects are ignored, so extra fields do not make the
         * stored state unreadable.
         */
        private val json = Json { ignoreUnknownKeys = true }
        private val legacySerializer: KSerializer<Map<String, Long>> =
            MapSerializer(String.serializer(), Long.serializer())
    }
}
