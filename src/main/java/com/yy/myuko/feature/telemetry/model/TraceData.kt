/*
 * Records one finished span: its timing, status, attributes, events, optional exception and trace
 * context; timestampMs defaults to the span's start time.
 */
package com.yy.myuko.feature.telemetry.model

import com.yy.myuko.feature.telemetry.context.TelemetryContext

internal data class TraceData(
    val name: String,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val durationMs: Long,
    val status: SpanStatus,
    val attributes: Map<String, Any>,
    val events: List<SpanEvent>,
    val exception: ExceptionInfo?,
    val context: TelemetryContext,
    val timestampMs: Long = startTimeMs,
) : TelemetryData
