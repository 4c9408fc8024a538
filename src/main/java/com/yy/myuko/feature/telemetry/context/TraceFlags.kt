/*
 * Wraps the trace flag byte, which is written as two hex characters.
 */
package com.yy.myuko.feature.telemetry.context

@JvmInline
value class TraceFlags(val value: UByte) {
    /**
     * Bit 0 marks sampling, so 3 is sampled and 2 is not.
     */
    val sampled: Boolean get() = value.toInt() and 1 != 0

    fun toHex(): String = value.toString(16).padStart(2, '0')

    override fun toString(): String = toHex()

    companion object {
        val NONE = TraceFlags(0u)
        val SAMPLED = TraceFlags(1u)
    }
}
