package com.yy.myuko.feature.telemetry.exporter

/**
 * 普通日志异常
 */
internal class LogException(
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
