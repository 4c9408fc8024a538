package com.yy.myuko.business.videodownload.task

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Lets at most [permits] downloads transfer at once; the rest wait their turn. */
class DownloadConcurrencyGate(permits: Int) {
    private val semaphore = Semaphore(permits)

    suspend fun <T> withPermit(block: suspend () -> T): T = semaphore.withPermit { block() }
}
