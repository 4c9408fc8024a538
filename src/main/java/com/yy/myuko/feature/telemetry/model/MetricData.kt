/*
 * Defines the metric records; the counter variant renders itself as one log line, prefixed with
 * shortened trace and span ids when a context is present.
 */
package com.yy.myuko.feature.telemetry.model

import com.yy.myuko.feature.telemetry.context.TelemetryContext

/**
 * Business metric data sealed interface.
 *
 * Each variant represents a different metric type.
 */
internal sealed interface MetricData : TelemetryData {

    fun toLogString(): String

    data class Counter(
        val name: String,
        val value: Long,
        val attributes: Map<String, String>,
        val context: TelemetryContext?,
        val timestampMs: Long,
    ) : MetricData {
        override fun toLogString(): String {
            val sb = StringBuilder()
            context?.let { ctx ->
                sb.append("[trace=${ctx.traceId.toShort()} span=${ctx.spanId.toShort()}] ")
            }
            // For example, name "clicks", value 3 and attributes {screen=home} give "METRIC
            // COUNTER clicks +3 screen=home" after any trace prefix.
            sb.append("METRIC COUNTER $name +$value")
            // Empty attributes add no trailing space.
            if (attributes.isNotEmpty()) {
                sb.append(" ")
                sb.append(attributes.entries.joinToString(" ") { "${it.key}=${it.value}" })
            }
            return sb.toString()
        }
    }
}
