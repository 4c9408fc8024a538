/*
 * Carries reporting settings, including two optional DSNs, an outbox directory and a
 * string-redacting function.
 */
package com.yy.myuko.component.sentry

import java.io.File

data class DiagSentryConfig(
    val dsnPrimary: String?,
    val dsnBackup: String?,
    val environment: String,
    val release: String,
    val enableNdk: Boolean,
    val outboxDir: File,
    val redact: (String) -> String,
)
