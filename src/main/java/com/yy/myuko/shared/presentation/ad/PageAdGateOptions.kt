package com.yy.myuko.shared.presentation.ad

import java.util.Locale

/**
 * Tuning of the page-ad gate: [releaseAfterMs] is the wait before release (null when waiting is
 * off), [failureMemoryMs] how long a load failure is remembered (0 for not at all).
 */
data class PageAdGateOptions(val releaseAfterMs: Long? = null, val failureMemoryMs: Long = 0L) {
    companion object {
        private val DEFAULT = PageAdGateOptions(releaseAfterMs = 12000L)

        /** The options parsed once without any tuning string, i.e. the defaults. */
        val current: PageAdGateOptions by lazy { parse(null) }

        /**
         * Parses a comma- or space-separated list of `wait=off`, `wait=<seconds>` and
         * `memory=<seconds>`. A wait outside 0.5–29 s falls back to 12 s; a memory outside
         * one millisecond to one day falls back to 0. Unknown or unparsable entries are skipped.
         */
        fun parse(live: String?): PageAdGateOptions {
            var releaseAfterMs: Long? = 12000L
            var failureMemoryMs = 0L
            // A null or blank string yields no tokens, so the defaults stay.
            val tokens = (live ?: "").split(',', ' ')
                .map { it.trim().lowercase(Locale.ROOT) }
                .filter { it.isNotEmpty() }
            for (token in tokens) {
                // Handled first because "off" doesn't parse as a number and would otherwise be
                // skipped.
                if (token == "wait=off") {
                    releaseAfterMs = null
                    continue
                }
                // Entries without '=' or with a non-numeric value are skipped.
                val seconds = token.substringAfter('=', "").toDoubleOrNull() ?: continue
                // Fractions of a millisecond are truncated. "wait=2.5" gives 2500 ms, while
                // "wait=0.4" gives 400 ms, which is out of range, so the wait becomes 12000. A
                // later entry for the same key overrides an earlier one.
                val ms = (seconds * 1000.0).toLong()
                when (token.substringBefore('=', "")) {
                    "wait" -> releaseAfterMs = ms.takeIf { it in 500L..29000L } ?: 12000L
                    "memory" -> failureMemoryMs = ms.takeIf { it in 1L..86400000L } ?: 0L
                }
            }
            return PageAdGateOptions(releaseAfterMs, failureMemoryMs)
        }
    }
}
