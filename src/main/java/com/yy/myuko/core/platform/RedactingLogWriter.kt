package com.yy.myuko.core.platform

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

/**
 * Redaction boundary for logging. Wraps a [co.touchlab.kermit.LogWriter] and rewrites
 * each log line (and its stack trace) through [LogRedact] before it reaches the
 * delegate, which then receives only redacted lines and no throwable.
 *
 * When [LogRedact.reveals] is set, [log] forwards the caller's message and throwable
 * unchanged instead.
 */
internal class RedactingLogWriter(private val delegate: LogWriter) : LogWriter() {
    /**
     * Filtering is left to the delegate, so wrapping never changes which lines are emitted.
     */
    override fun isLoggable(tag: String, severity: Severity): Boolean = delegate.isLoggable(tag, severity)

    override fun log(
        severity: Severity,
        message: String,
        tag: String,
        throwable: Throwable?,
    ) {
        if (LogRedact.reveals) {
            delegate.log(severity, message, tag, throwable)
            return
        }
        // The throwable is passed as null because its trace is already redacted inside the
        // message. Passing it on would let the delegate print the raw trace.
        delegate.log(severity, LogRedact.line(message, throwable), tag, null)
    }

    companion object {
        /**
         * Wrap each currently installed writer in a [RedactingLogWriter]; writers that are
         * already wrapped are kept as they are. Idempotent.
         */
        fun install() {
            val installed = Logger.config.logWriterList
            // Order is preserved, and writers that are already wrapped are reused, so calling this
            // again never wraps a writer twice.
            val wrapped = installed.map { existing ->
                if (existing is RedactingLogWriter) existing else RedactingLogWriter(existing)
            }

            Logger.setLogWriters(wrapped)
        }
    }
}
