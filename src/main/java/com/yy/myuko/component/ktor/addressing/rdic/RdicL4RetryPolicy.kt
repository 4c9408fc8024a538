package com.yy.myuko.component.ktor.addressing.rdic

import com.yy.myuko.core.platform.RetryJitter
import com.yy.myuko.core.platform.retryJitterSymmetricMs

/** L4 retry: baseDelay doubled per attempt (shift capped at 20), symmetric jitter, capped at maxDelayMs. */
internal class RdicL4RetryPolicy(
    val maxRetries: Int = 3,
    private val baseDelayMs: Long = 1_000L,
    private val maxDelayMs: Long = 5_000L,
    private val random: () -> Double = { RetryJitter.source() },
) {
    // Attempts 1, 2 and 3 give 1000, 2000 and 4000 ms before jitter. Attempts below 1 use the
    // base. The cap is applied after jitter.
    fun delayForAttempt(attempt: Int): Long =
        retryJitterSymmetricMs(baseDelayMs shl (attempt - 1).coerceIn(0, 20), random).coerceAtMost(maxDelayMs)
}
