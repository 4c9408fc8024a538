/*
 * Turns a throwable into plain strings: its class name, message and full stack trace.
 */
package com.yy.myuko.feature.telemetry.model

internal data class ExceptionInfo(
    val type: String,
    val message: String?,
    val stackTrace: String?,
) {
    companion object {
        fun fromThrowable(throwable: Throwable): ExceptionInfo =
            ExceptionInfo(
                type = throwable::class.simpleName ?: "Unknown",
                message = throwable.message,
                stackTrace = throwable.stackTraceToString(),
            )
    }
}
