package com.yy.myuko.shared.domain.download

/**
 * Debug override for the batch-download retry settings: the maximum retry delay in milliseconds
 * and, optionally, the maximum attempt count.
 *
 * Format: `"<maxDelayMillis>"` or `"<maxDelayMillis>,<maxAttempts>"`.
 *
 * Bounds: the delay must be a `Long` in `100..30000`; attempts, if given, must be an `Int` in `1..50`.
 */
data class BatchDownloadRetryDebug(
    val maxDelayMillis: Long?,
    val maxAttempts: Int?,
) {
    companion object {
        val OFF = BatchDownloadRetryDebug(maxDelayMillis = null, maxAttempts = null)
        /**
         * parse(null) returns OFF, so current is always OFF.
         */
        val current: BatchDownloadRetryDebug by lazy { parse(null) }

        val ATTEMPTS_RANGE = 1..50

        /**
         * Tolerant parser. Returns [OFF] for a blank, malformed, or out-of-bounds value.
         */
        fun parse(raw: String?): BatchDownloadRetryDebug {
            // A null, empty, or whitespace-only value yields OFF.
            val text = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return OFF
            val part = text.split(',')
            // "500" gives a delay of 500 with no attempts; "500,3" gives 500 and 3. "1,2,3", "50",
            // and "500," (empty attempts) all give OFF.
            if (part.size > 2) return OFF
            val durationRaw = part[0].trim()
            val delay =
                durationRaw.toLongOrNull()?.takeIf {
                    it in 100L..30000L
                } ?: return OFF
            val attempts = part.getOrNull(1)?.let {
                // This return OFF leaves parse itself, not just the let.
                it.trim().toIntOrNull()?.takeIf { a -> a in ATTEMPTS_RANGE } ?: return OFF
            }
            return BatchDownloadRetryDebug(maxDelayMillis = delay, maxAttempts = attempts)
        }
    }
}
