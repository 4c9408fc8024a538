package com.yy.myuko.feature.telemetry.exporter

/**
 * Trace 异常（异常 span）
 */
internal class TraceException(
    private val exceptionType: String,
    private val exceptionMessage: String?,
    private val stackTraceString: String?
) : Exception(exceptionMessage) {
    init {
        // Sentry reads the frames of the throwable it is given: the original ones, not these.
        stackTraceString?.let(::stackTraceFrames)?.takeIf { it.isNotEmpty() }?.let { stackTrace = it }
    }

    /**
     * The message always starts with the type, and a null message becomes "Unknown error".
     */
    override val message: String
        get() = "$exceptionType: ${exceptionMessage ?: "Unknown error"}"

    override fun toString(): String = message
}
