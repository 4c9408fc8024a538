/*
 * Sends telemetry to Sentry, but only while the Sentry SDK is enabled. Logs at or above
 * `minSeverity` become captured exceptions or messages. Failed traces are reported only when
 * `reportTraces` is set, and metrics become breadcrumbs only when `reportMetrics` is set. Every
 * capture fills its scope with a level, with tags from the TelemetryContext through
 * `appendTraceContext`, and with attribute extras. Carried exceptions are rebuilt as LogException
 * or TraceException from their type, message and stack-trace text, so Sentry gets a real throwable
 * with parsed frames.
 */
package com.yy.myuko.feature.telemetry.exporter

import co.touchlab.kermit.Severity

import com.yy.myuko.feature.telemetry.context.TelemetryContext
import com.yy.myuko.feature.telemetry.model.LogData
import com.yy.myuko.feature.telemetry.model.MetricData
import com.yy.myuko.feature.telemetry.model.SpanStatus
import com.yy.myuko.feature.telemetry.model.TelemetryData
import com.yy.myuko.feature.telemetry.model.TraceData

import io.sentry.kotlin.multiplatform.Scope
import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryLevel
import io.sentry.kotlin.multiplatform.protocol.Breadcrumb

/**
 * Sentry 导出器
 */
class SentryTelemetryExporter(
    private val minSeverity: Severity = Severity.Warn,
    private val reportTraces: Boolean = true,
    private val reportMetrics: Boolean = false
) : TelemetryExporter {

    /**
     * When Sentry is not enabled the method returns before dispatching anything, so no work is
     * done for any kind of record.
     */
    override suspend fun export(data: TelemetryData) {
        // 检查 Sentry 是否已初始化
        if (!Sentry.isEnabled()) return

        when (data) {
            is TraceData -> if (reportTraces) exportTrace(data)
            is MetricData -> if (reportMetrics) exportMetric(data)
            is LogData -> exportLog(data)
        }
    }

    private fun exportLog(data: LogData) {
        // With the default Warn threshold, Verbose, Debug and Info logs never reach Sentry.
        if (data.severity < minSeverity) return

        val level = when (data.severity) {
            // Sentry has no verbose level, so Verbose and Debug both map to DEBUG.
            Severity.Verbose, Severity.Debug -> SentryLevel.DEBUG
            Severity.Info -> SentryLevel.INFO
            Severity.Warn -> SentryLevel.WARNING
            Severity.Error -> SentryLevel.ERROR
            Severity.Assert -> SentryLevel.FATAL
        }

        // 有异常用 captureException
        data.exception?.let { ex ->
            val exception = LogException(ex.type, ex.message, ex.stackTrace)
            // The return below makes a log with an exception produce only an exception event and
            // never a second message event.
            Sentry.captureException(exception) { scope ->
                scope.level = level
                scope.setLogContext(data)
            }
            return
        }

        // 普通消息
        Sentry.captureMessage(data.message) { scope ->
            scope.level = level
            scope.setLogContext(data)
        }
    }

    private fun exportMetric(data: MetricData) {
        // Metrics 作为 breadcrumb 记录
        Sentry.addBreadcrumb(Breadcrumb().apply {
            category = "metric"
            message = data.toLogString()
            level = SentryLevel.INFO
        })
    }

    private fun exportTrace(data: TraceData) {
        // Successful traces send nothing. A trace that carries an exception is reported even when
        // its status is not Error.
        if (data.status != SpanStatus.Error && data.exception == null) return

        // For example, "sync" lasting 120ms with no exception gives "Trace Error: sync (120ms)".
        // This text is used only in the branch with no exception.
        val message = buildString {
            append("Trace Error: ${data.name}")
            append(" (${data.durationMs}ms)")
            data.exception?.let { ex ->
                append(" - ${ex.type}: ${ex.message}")
            }
        }

        data.exception?.let { ex ->
            val exception = TraceException(ex.type, ex.message, ex.stackTrace)
            // When an exception is present it is sent as an exception event; the `run` branch
            // captures the built message instead.
            Sentry.captureException(exception) { scope ->
                scope.level = SentryLevel.ERROR
                scope.setTraceContext(data)
            }
        } ?: run {
            Sentry.captureMessage(message) { scope ->
                scope.level = SentryLevel.ERROR
                scope.setTraceContext(data)
            }
        }
    }

    private fun Scope.setLogContext(data: LogData) {
        data.context?.let { ctx ->
            appendTraceContext(ctx)
        }
        // Attribute values are turned into strings and stored as extras with an "attr_" prefix, so
        // the key "user" becomes "attr_user".
        data.attributes.forEach { (key, value) ->
            setExtra("attr_$key", value.toString())
        }
    }

    private fun Scope.setTraceContext(data: TraceData) {
        appendTraceContext(data.context)
        setExtra("span_name", data.name)
        setExtra("duration_ms", data.durationMs.toString())
        setExtra("status", data.status.name)
        data.attributes.forEach { (key, value) ->
            setExtra("attr_$key", value.toString())
        }
        if (data.events.isNotEmpty()) {
            // Only the event names are recorded, joined with ", "; event attributes are left out.
            setExtra("events", data.events.joinToString(", ") { it.name })
        }
    }

    private fun Scope.appendTraceContext(context: TelemetryContext) {
        // These IDs are set as tags, not extras, so events can be searched and grouped by them in
        // Sentry.
        setTag("trace_id", context.traceId.value)
        setTag("span_id", context.spanId.value)
        setTag("session_id", context.sessionId.value)
        // parentSpanId and eventId are optional; when either is null its tag is simply left unset.
        context.parentSpanId?.let { setTag("parent_span_id", it.value) }
        context.eventId?.let { setTag("event_id", it.value) }
    }
}
