package com.yy.myuko.shared.domain.download

/** Waits before retry number [attempt] of a batch download step. */
interface BatchDownloadRetryPolicy {
    suspend fun awaitRetry(attempt: Int)
}
