/*
 * Keeps two process-wide flags that gate guest prefetch: a latch set by the first positive server
 * echo, and a rate-limit stop that expires after a cooldown. Callers pass results through observe,
 * and guestPrefetchOpen combines both flags. The latch never resets. The stop is timed with the
 * replaceable clock.
 */
package com.yy.myuko.shared.domain.playback

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.platform.logger

object ResolvePrefetchGate {
    private val log = logger("ResolvePrefetch")

    @Volatile
    private var stoppedAtMs: Long = -1L

    @Volatile
    private var serverHonorsPrefetch: Boolean = false

    private var clock: () -> Long = { currentTimeMillis() }

    /**
     * Reading isStopped can clear an expired stop as a side effect.
     */
    val guestPrefetchOpen: Boolean get() = serverHonorsPrefetch && !isStopped

    // Latches on the first positive echo; guest prefetch stays closed until then.
    private fun noteEcho(stage: String) {
        if (serverHonorsPrefetch) return
        serverHonorsPrefetch = true
        log.i { "prefetch_server_echo stage=$stage guestPrefetchOpen=${!isStopped}" }
    }

    private fun stopForRateLimit(stage: String, code: Int) {
        // A repeated rate limit during the cooldown does not extend it.
        if (isStopped) return
        stoppedAtMs = clock()
        log.w { "prefetch_stop reason=rate_limited stage=$stage code=$code" }
    }

    val isStopped: Boolean
        get() {
            val stoppedAt = stoppedAtMs
            if (stoppedAt == -1L) return false

            val elapsed = clock() - stoppedAt
            // A stop at 1000 holds at 600999 and clears at 601000. A negative elapsed time also
            // clears the stop.
            if (elapsed in 0 until COOLDOWN_MS) return true

            // Cooldown elapsed: the stop clears itself on read.
            this.stoppedAtMs = -1L
            log.i { "prefetch_resume reason=cooldown_elapsed" }
            return false
        }

    // A positive echo opens the guest prefetch latch; a rate-limit error stops prefetch only when `guest` is set.
    fun <T> observe(
        stage: String,
        result: Either<DomainError, T>,
        guest: Boolean,
        echo: (T) -> Boolean?,
    ) {
        when (result) {
            is Either.Right -> {
                if (echo(result.value) == true) noteEcho(stage)
            }

            is Either.Left -> {
                val code = (result.value as? DomainError.Network.Http)?.code
                // Only HTTP codes 429 and 4290 stop prefetch. Other errors, and results where
                // guest is false, leave it running.
                if (guest && (code == 429 || code == 4290)) {
                    stopForRateLimit(stage, code)
                }
            }
        }
    }

    /**
     * Ten minutes, 600000 ms.
     */
    private const val COOLDOWN_MS = 10 * 60 * 1000L
}
