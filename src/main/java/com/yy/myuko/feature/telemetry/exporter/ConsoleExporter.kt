/*
 * Writes telemetry records as text lines to a Kermit logger tagged with `tag`. `export` sends each
 * record by kind: logs at or above `minSeverity` go out at their own level, and metrics go out at
 * debug. Traces produce one summary line, logged at error level if failed and at debug otherwise,
 * followed by one verbose line per span event. The logger is created once per instance, and no
 * other state is kept between calls.
 */
package com.yy.myuko.feature.telemetry.exporter

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

import com.yy.myuko.feature.telemetry.model.LogData
import com.yy.myuko.feature.telemetry.model.MetricData
import com.yy.myuko.feature.telemetry.model.SpanStatus
import com.yy.myuko.feature.telemetry.model.TelemetryData
import com.yy.myuko.feature.telemetry.model.TraceData

/**
 * 控制台导出器
 */
class ConsoleExporter(
    private val tag: String = "Telemetry",
    private val minSeverity: Severity = Severity.Debug
) : TelemetryExporter {
    /**
     * Created once from `tag`, so every line this instance writes carries the same tag.
     */
    private val logger = Logger.withTag(tag)

    override suspend fun export(data: TelemetryData) {
        when (data) {
            is TraceData -> exportTrace(data)
            is MetricData -> exportMetric(data)
            is LogData -> exportLog(data)
        }
    }

    private fun exportLog(data: LogData) {
        // Kermit orders Severity as Verbose < Debug < Info < Warn < Error < Assert, so the default
        // Debug threshold drops only Verbose logs.
        if (data.severity < minSeverity) return

        val message = data.toLogString()
        // Each severity goes to the Kermit call of the same level, so the line keeps its level in
        // the output; the message is built once, above the lambdas.
        when (data.severity) {
            Severity.Verbose -> logger.v { message }
            Severity.Debug -> logger.d { message }
            Severity.Info -> logger.i { message }
            Severity.Warn -> logger.w { message }
            Severity.Error -> logger.e { message }
            Severity.Assert -> logger.a { message }
        }
    }

    /**
     * Metrics skip the `minSeverity` check and are always written at debug.
     */
    private fun exportMetric(data: MetricData) {
        val message = data.toLogString()
        logger.d { message }
    }

    private fun exportTrace(data: TraceData) {
        // A trace counts as failed if it carries an exception, even when its status is not Error;
        // the same test chooses error or debug level further down.
        val status = if (data.exception != null || data.status == SpanStatus.Error) {
            "✗"
        } else {
            "✓"
        }

        // 包含 trace 和 spanId 便于关联
        val traceInfo = "[trace=${data.context.traceId.toShort()} span=${data.context.spanId.toShort()}]"
        // When the context has no eventId this adds nothing, so the line keeps its trace/span
        // layout.
        val eventInfo = data.context.eventId?.let { " event=${it.toShort()}" } ?: ""
        // For example, a span "load" lasting 42ms with no error gives "[trace=… span=…] TRACE ✓
        // load 42ms".
        var message = "$traceInfo$eventInfo TRACE $status ${data.name} ${data.durationMs}ms"

        // 添加属性
        if (data.attributes.isNotEmpty()) {
            // Only the first five attributes, in the map's iteration order, are printed. With
            // seven attributes, five key=value pairs appear, followed by " ...".
            val attrsStr = data.attributes.entries.take(5).joinToString(" ") { "${it.key}=${it.value}" }
            message += " $attrsStr"
            if (data.attributes.size > 5) message += " ..."
        }

        // 添加异常信息
        data.exception?.let { ex ->
            message += " ERROR: ${ex.type}: ${ex.message}"
        }

        if (data.status == SpanStatus.Error || data.exception != null) {
            logger.e { message }
        } else {
            logger.d { message }
        }

        // 输出事件
        data.events.forEach { event ->
            val eventMsg = buildString {
                // Events are indented two spaces under their trace line and print all of their
                // attributes, with no cap of five.
                append("  EVENT ${event.name}")
                if (event.attributes.isNotEmpty()) {
                    append(" ")
                    append(event.attributes.entries.joinToString(" ") { "${it.key}=${it.value}" })
                }
            }
            // Event lines are logged at verbose level whatever the trace's status was.
            logger.v { eventMsg }
        }
    }
}
