/*
 * Holds one span's trace identity and derives child contexts and trace-parent headers from it.
 */
package com.yy.myuko.feature.telemetry.context

data class TelemetryContext(
    val sessionId: SessionId,
    val traceId: TraceId,
    val parentSpanId: SpanId?,
    val spanId: SpanId,
    val flags: TraceFlags,
    val eventId: EventId?,
) {
    val sampled: Boolean get() = flags.sampled

    /**
     * The current span becomes the parent and the event id is cleared, so a child starts with no
     * event id.
     */
    fun createChildContext(newSpanId: SpanId): TelemetryContext =
        copy(parentSpanId = spanId, spanId = newSpanId, eventId = null)

    fun toTraceParent(): TraceParent = TraceParent(
        traceId = traceId,
        parentId = spanId,
        flags = flags,
    )

    fun toTraceParentHeader(): String = toTraceParent().toString()

    fun withRequestId(requestId: RequestId): TelemetryContext =
        copy(eventId = requestId.toEventId())

    companion object
}
