package com.yy.myuko.shared.presentation.screen.episode

import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs [block] for up to [base]. When [base] runs out and [hasProgress] still reports progress,
 * the wait is extended by [probePeriod] at a time (calling [onExtend] with the time waited), never
 * past [cap]. Returns the block's result, or null when the wait ended first (the block is then
 * cancelled).
 */
internal suspend fun <T> awaitWithProgressExtension(
    base: Duration,
    cap: Duration,
    probePeriod: Duration,
    hasProgress: suspend () -> Boolean,
    onExtend: suspend (elapsed: Duration) -> Unit,
    block: suspend () -> T,
): T? = coroutineScope {
    val mark = TimeSource.Monotonic.markNow()
    val work = async { block() }
    var deadline = base
    while (true) {
        val left = deadline - mark.elapsedNow()
        if (left.isPositive()) withTimeoutOrNull(left) { work.join() }
        if (work.isCompleted) return@coroutineScope work.await()
        val elapsed = mark.elapsedNow()
        if (elapsed >= cap || !hasProgress()) {
            work.cancel()
            return@coroutineScope null
        }
        onExtend(elapsed)
        deadline = minOf(elapsed + probePeriod, cap)
    }
    null
}
