/*
 * Collects anomaly events in an insertion-ordered map under one lock. A repeated key merges into
 * the stored entry, and drain hands out everything and clears it.
 */
package com.yy.myuko.shared.data.network.report

/**
 * 通道异常事件的合并缓冲：同一 status / reason / module 在出队前重复到达时并为一条（firstAtMs 取最早、
 * lastAtMs 取最晚、extra 取最新并在 "count" 里累计次数）。网络字段为空的事件补上 [deviceProfile] 的当下值。
 */
class ChannelAnomalyAggregator(
    private val deviceProfile: () -> Map<String, String> = { emptyMap() },
) {
    private val lock = Any()
    private val buffer = LinkedHashMap<String, ChannelAnomalyEvent>()

    fun add(event: ChannelAnomalyEvent) {
        val withNetwork = if (event.network.isNotEmpty()) {
            event
        } else {
            // The fallback is read per event, outside the lock. If it throws, the event keeps an
            // empty network map.
            event.copy(network = runCatching { deviceProfile() }.getOrDefault(emptyMap()))
        }
        val key = "${event.status}|${event.reason}|${event.module}"
        synchronized(lock) {
            val previous = buffer[key]
            buffer[key] = if (previous == null) withNetwork else merge(previous, withNetwork)
        }
    }

    /** 取出并清空当前缓冲，按到达顺序。 */
    fun drain(): List<ChannelAnomalyEvent> = synchronized(lock) {
        buffer.values.toList().also { buffer.clear() }
    }

    private fun merge(previous: ChannelAnomalyEvent, next: ChannelAnomalyEvent): ChannelAnomalyEvent {
        // An event without a count counts as one: two fresh events give 2, and a third then gives
        // 3.
        val count = (previous.extra["count"]?.toIntOrNull() ?: 1) + (next.extra["count"]?.toIntOrNull() ?: 1)
        // The merged event keeps the first event's id and its place in drain order.
        return previous.copy(
            firstAtMs = minOf(previous.firstAtMs, next.firstAtMs),
            lastAtMs = maxOf(previous.lastAtMs, next.lastAtMs),
            network = next.network.ifEmpty { previous.network },
            extra = next.extra + ("count" to count.toString()),
        )
    }
}
