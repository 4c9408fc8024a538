/*
 * Renders a trace context as version-traceId-parentId-flags and compares instances field by field.
 * The version defaults to zero.
 */
package com.yy.myuko.feature.telemetry.context

class TraceParent(
    private val version: UByte = 0u,
    private val traceId: TraceId,
    private val parentId: SpanId,
    private val flags: TraceFlags,
) {
    override fun toString(): String {
        // Padding keeps the version two characters wide, so 0 becomes 00.
        val ver = version.toString(16).padStart(2, '0')
        return "$ver-$traceId-$parentId-${flags.toHex()}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TraceParent) return false
        if (version != other.version) return false
        if (traceId != other.traceId) return false
        if (parentId != other.parentId) return false
        if (flags != other.flags) return false
        return true
    }

    /**
     * Hashes the same four fields that equals compares, so equal instances hash equally.
     */
    override fun hashCode(): Int {
        var result = version.hashCode()
        result = 31 * result + traceId.hashCode()
        result = 31 * result + parentId.hashCode()
        result = 31 * result + flags.hashCode()
        return result
    }

    companion object
}
