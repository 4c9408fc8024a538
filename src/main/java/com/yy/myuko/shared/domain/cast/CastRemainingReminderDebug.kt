package com.yy.myuko.shared.domain.cast

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.presentation.navigation.readNavReentryDebugProperty

object CastRemainingReminderDebug {
    /**
     * Read and parsed once, on the first thresholdSeconds read. Later changes to the property
     * are not seen until the process restarts.
     */
    private val thresholdSecondsLazy: Long by lazy { loadThresholdSeconds() }

    val thresholdSeconds: Long get() = thresholdSecondsLazy

    /**
     * Any Throwable from reading the property becomes a failure, which maps to null and so to the
     * default of 600.
     */
    private fun loadThresholdSeconds(): Long {
        val raw = runCatching { readNavReentryDebugProperty("") }.getOrNull()
        val parsed = parse(raw)
        // Logs only when a non-blank raw value was set. It prints the parsed result next to the
        // raw text, so a rejected value shows up as 600.
        if (raw != null && raw.isNotBlank()) {
            logger("CastDebug").i { "cast_remaining_reminder_threshold seconds=$parsed raw=$raw default=600" }
        }
        return parsed
    }

    /**
     * Accepts a trimmed whole number from 60 to 86400 seconds. Null, non-numeric or out-of-range
     * input yields 600. For example, " 120 " gives 120, "30" gives 600 and "86401" gives 600.
     */
    fun parse(raw: String?): Long {
        val value = raw?.trim()?.toLongOrNull() ?: return 600L
        // The upper bound is exclusive, so 86400 seconds (one day) is the largest value kept.
        return value.takeIf { it in 60 until 86401 } ?: 600L
    }
}
