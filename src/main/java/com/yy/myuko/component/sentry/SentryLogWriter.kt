/*
 * Compares each Kermit call against a threshold fixed at construction, returns early while Sentry
 * is disabled, and otherwise converts the severity back to a Sentry level for the breadcrumb.
 */
package com.yy.myuko.component.sentry

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity
import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryLevel
import io.sentry.kotlin.multiplatform.protocol.Breadcrumb

/**
 * Kermit log writer that turns log calls at or above the given level into Sentry breadcrumbs.
 * It never captures events itself.
 */
class SentryLogWriter(level: SentryLevel) : LogWriter() {
    /**
     * FATAL becomes Assert, so that threshold passes only Assert; the lowest threshold is Debug,
     * so Verbose calls never get through.
     */
    private val minSeverity = when (level) {
        SentryLevel.DEBUG -> Severity.Debug
        SentryLevel.INFO -> Severity.Info
        SentryLevel.WARNING -> Severity.Warn
        SentryLevel.ERROR -> Severity.Error
        SentryLevel.FATAL -> Severity.Assert
    }

    override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        if (severity < minSeverity) return
        if (!Sentry.isEnabled()) return
        val sentryLevel = when (severity) {
            Severity.Verbose, Severity.Debug -> SentryLevel.DEBUG
            Severity.Info -> SentryLevel.INFO
            Severity.Warn -> SentryLevel.WARNING
            Severity.Error -> SentryLevel.ERROR
            Severity.Assert -> SentryLevel.FATAL
        }
        // A throwable is flattened into the text, e.g. "save failed" with IOException("disk full")
        // gives "save failed | IOException: disk full".
        val text = if (throwable != null) "$message | ${throwable::class.simpleName}: ${throwable.message}" else message
        Sentry.addBreadcrumb(Breadcrumb(sentryLevel, "log", text, tag))
    }
}
