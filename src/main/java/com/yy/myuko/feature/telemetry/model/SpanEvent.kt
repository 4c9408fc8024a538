/*
 * Holds one named, timestamped event with free-form attributes inside a span.
 */
package com.yy.myuko.feature.telemetry.model

internal data class SpanEvent(
    val name: String,
    val timestampMs: Long,
    val attributes: Map<String, Any>,
)
