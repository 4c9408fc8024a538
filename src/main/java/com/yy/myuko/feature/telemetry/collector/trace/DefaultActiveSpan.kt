/*
 * Records one span: attributes, events, status and an optional exception build up in mutable state
 * until end() freezes them into a TraceData snapshot and passes it to onEnd. After the span is
 * ended, every mutator returns silently, so late calls are dropped and cannot alter data that was
 * already delivered. The duration is the end time minus the start time, which by default is
 * captured at construction.
 */
package com.yy.myuko.feature.telemetry.collector.trace

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.feature.telemetry.context.TelemetryContext
import com.yy.myuko.feature.telemetry.model.ExceptionInfo
import com.yy.myuko.feature.telemetry.model.SpanEvent
import com.yy.myuko.feature.telemetry.model.SpanStatus
import com.yy.myuko.feature.telemetry.model.TraceData

/**
 * ActiveSpan 的默认实现。
 *
 * @property name Span 名称
 * @property context 链路上下文
 * @property startTimeMs 开始时间戳
 * @property onEnd Span 结束后的回调（用于提交到 Pipeline）
 *
 */
internal class DefaultActiveSpan(
    override val name: String,
    override val context: TelemetryContext,
    private val startTimeMs: Long = currentTimeMillis(),
    initialAttributes: Map<String, Any> = emptyMap(),
    private val onEnd: (TraceData) -> Unit,
) : ActiveSpan {

    /**
     * Copies the initial entries, so setAttribute never writes into the caller's map.
     */
    private val attributes = mutableMapOf<String, Any>().apply { putAll(initialAttributes) }
    private val events = mutableListOf<SpanEvent>()
    private var status: SpanStatus = SpanStatus.Unset
    private var exception: ExceptionInfo? = null

    @Volatile
    override var isEnded: Boolean = false
        private set

    override fun setAttribute(key: String, value: Any) {
        if (isEnded) return
        // A repeated key overwrites the earlier value.
        attributes[key] = value
    }

    override fun addEvent(name: String, attributes: Map<String, Any>) {
        if (isEnded) return
        events.add(
            SpanEvent(
                name = name,
                timestampMs = currentTimeMillis(),
                attributes = attributes,
            )
        )
    }

    override fun setStatus(status: SpanStatus) {
        if (isEnded) return
        this.status = status
    }

    override fun recordException(throwable: Throwable) {
        if (isEnded) return
        // Overwrites any earlier exception and forces Error even if another status was set; a
        // later setStatus before end can still replace it.
        this.exception = ExceptionInfo.fromThrowable(throwable)
        // The added event uses the simple class name, or "Unknown" when there is none, and an
        // empty message when message is null.
        this.status = SpanStatus.Error
        // 同时添加一个异常事件
        addEvent(
            name = "exception",
            attributes = mapOf(
                "exception.type" to (throwable::class.simpleName ?: "Unknown"),
                "exception.message" to (throwable.message ?: ""),
            ),
        )
    }

    override fun end() {
        if (isEnded) return
        // Set before the snapshot is built, so a second end() or mutations made from inside onEnd
        // are ignored.
        isEnded = true

        val endTimeMs = currentTimeMillis()
        // toMap and toList copy the state; for example, start 1000 and end 1250 give a durationMs
        // of 250.
        val traceData = TraceData(
            name = name,
            startTimeMs = startTimeMs,
            endTimeMs = endTimeMs,
            durationMs = endTimeMs - startTimeMs,
            status = status,
            attributes = attributes.toMap(),
            events = events.toList(),
            exception = exception,
            context = context,
        )

        onEnd(traceData)
    }
}
