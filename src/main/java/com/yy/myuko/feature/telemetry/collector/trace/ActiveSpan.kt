package com.yy.myuko.feature.telemetry.collector.trace

import com.yy.myuko.feature.telemetry.context.TelemetryContext
import com.yy.myuko.feature.telemetry.model.SpanStatus
import com.yy.myuko.feature.telemetry.model.TraceData

/** A span being recorded; end() closes it and hands its data on. */
interface ActiveSpan {
    val name: String
    val context: TelemetryContext
    val isEnded: Boolean

    fun setAttribute(key: String, value: Any)

    fun addEvent(name: String, attributes: Map<String, Any> = emptyMap())

    fun setStatus(status: SpanStatus)

    fun recordException(throwable: Throwable)

    fun end()
}

/** Starts spans and submits the data of ended ones. */
internal interface SpanCollector {
    fun startSpan(name: String, context: TelemetryContext, attributes: Map<String, Any> = emptyMap()): ActiveSpan

    fun submit(data: TraceData): Boolean
}
