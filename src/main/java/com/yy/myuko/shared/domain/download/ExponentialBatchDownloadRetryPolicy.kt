/*
 * Suspends before each batch download retry for a jittered delay that doubles per attempt, up to a
 * ceiling taken from the debug settings.
 */
package com.yy.myuko.shared.domain.download

import com.yy.myuko.core.platform.retryJitterMs
import kotlinx.coroutines.delay

class ExponentialBatchDownloadRetryPolicy : BatchDownloadRetryPolicy {
    /**
     * Lazy, so the debug setting is read once, on the first retry.
     */
    private val maxDelayMillis: Long by lazy {
        maxDelayMillisOf(BatchDownloadRetryDebug.current)
    }

    companion object {
        fun maxDelayMillisOf(debug: BatchDownloadRetryDebug): Long {
            return debug.maxDelayMillis ?: 30_000L
        }

        /** 1s doubled per attempt (at most 5 doublings), capped at [maxMillis]. */
        fun backoffMillis(attempt: Int, maxMillis: Long): Long {
            val step = (attempt - 1).coerceIn(0, 5)
            // For example, attempt 1 waits 1s, attempt 4 waits 8s, and attempt 6 onward waits 32s,
            // which is cut to 30s by default.
            return (1_000L shl step).coerceAtMost(maxMillis)
        }
    }

    override suspend fun awaitRetry(attempt: Int) {
        delay(retryJitterMs(backoffMillis(attempt, maxDelayMillis)))
    }
}
