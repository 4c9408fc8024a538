/*
 * Buffers bundle events until a sink is attached, then forwards each event directly. event and
 * attach both synchronize on the instance, so buffered events reach the sink before any later one.
 * Names and attributes are normalized when an event arrives, not when it is flushed.
 */
package com.yy.myuko.core.bundle

/**
 * bundle 域事件的有界缓冲：采集层 [attach] 之前的事件暂存在队列中（超出容量丢最旧并计数），
 * [attach] 时刷入并补报丢弃数；绑定之后事件直接上报。
 */
internal class BundleEventQueue(private val capacity: Int = 32) {

    /**
     * 采集层经此绑定落点。幂等：重复调用不重绑。绑定后立即刷入缓冲，
     * 单个事件上报失败不影响其余事件。
     */
    @Synchronized
    fun attach(out: (event: String, attributes: Map<String, String>) -> Unit) {
        // The first sink wins; later calls leave the sink and the drop count untouched.
        if (sink != null) return
        sink = out
        while (pending.isNotEmpty()) {
            val (event, attrs) = pending.removeFirst()
            // A throwing sink fails only that event, and the flush goes on.
            runCatching { out(event, attrs) }
        }
        // 把 attach 前溢出丢掉的事件量补报出来。
        if (dropped > 0) runCatching { out("bundle_events_dropped", mapOf("count" to dropped.toString())) }
    }

    /**
     * bundle 域事件入口。事件名经 [counterName] 映射，属性经 [attributes] 转为字符串。
     * 采集层已绑定则直接上报；否则入缓冲（有界：超 [capacity] 丢最旧并计数）。
     */
    @Synchronized
    fun event(name: String, fields: Map<String, Any?>) {
        val counterName = counterName(name)
        val attrs = attributes(fields)
        val s = sink
        if (s != null) {
            runCatching { s(counterName, attrs) }
            return
        }
        // With capacity 32, the 33rd event before attach evicts the oldest, so the sink later gets
        // events 2 to 33 plus a drop count of 1.
        if (pending.size >= capacity) {
            pending.removeFirst()
            dropped++
        }
        pending.addLast(counterName to attrs)
    }

    companion object {
        /** 进程级共享实例。 */
        val shared = BundleEventQueue()

        /** 属性值统一转为字符串（null 为空串，Map 序列化为 `k=v,k=v`），并截断到 120 字符。 */
        fun attributes(fields: Map<String, Any?>): Map<String, String> =
            fields.mapValues { (_, v) ->
                when (v) {
                    // Truncation runs after conversion, so long Map strings are also cut to 120
                    // characters.
                    null -> ""
                    is Map<*, *> -> v.entries.joinToString(",") { "${it.key}=${it.value}" }
                    else -> v.toString()
                }.take(120)
            }

        /** 事件名中的 `.` 替换为 `_`。 */
        fun counterName(event: String): String {
            return event.replace('.', '_')
        }
    }

    private val pending = ArrayDeque<Pair<String, Map<String, String>>>()
    private var sink: ((String, Map<String, String>) -> Unit)? = null

    // attach 前缓冲溢出丢最旧时累计，attach 时经 bundle_events_dropped 上报。
    private var dropped = 0

}
