package com.yy.myuko.feature.telemetry.exporter

/**
 * Trace 异常（异常 span）
 */
internal class TraceException(
    private val exceptionType: String,
    private val exceptionMessage: String?,
    private val stackTraceString: String?
) : Exception(exceptionMessage) {
    /**
     * The message always starts with the type, and a null message becomes "Unknown error".
     */
    override val message: String
        get() = "$exceptionType: ${exceptionMessage ?: "Unknown error"}"

    override fun toString(): String = message
}
