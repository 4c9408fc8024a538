package com.yy.myuko.shared.presentation.ad

import arrow.core.Either
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSuccess
import com.yy.myuko.shared.domain.ad.AdSlot.PlayerInterstitial
import kotlin.time.TimeSource
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private val pageAdGateLogger: Logger = logger("PageAdGate")

/**
 * The pre-show release deadline of a player-interstitial [event] that may release early: set,
 * positive and below [defaultMs], not held for a show trigger and without a prepared reward
 * session. Null otherwise.
 */
fun earlyReleaseAfterMsOf(event: AdRequest, defaultMs: Long): Long? {
    // An event without a deadline never releases early.
    val releaseAfterMs = event.preShowReleaseAfterMs ?: return null
    // Strictly below defaultMs, so a deadline equal to the default is not treated as early.
    return if (event.slot == PlayerInterstitial && !event.holdForShowTrigger &&
        event.preparedRewardSession == null && releaseAfterMs > 0L && releaseAfterMs < defaultMs
    ) {
        releaseAfterMs
    } else {
        null
    }
}

/** True for the load-class failures that are remembered by the failure memory. */
fun AdError.isPageAdLoadFailure(): Boolean =
    this == AdError.Timeout || this is AdError.NoFill || this is AdError.LoadFailed

/**
 * Runs a player-interstitial load through [request], unless a recent load failure is still
 * remembered in [failureMemory]. While the load runs, [containerShown] is watched to note how long
 * it took until the ad container was shown. A load-class failure before that is remembered; any
 * other outcome clears the memory. The outcome carries the result and the time in milliseconds
 * until the container was shown, or else until the load ended.
 */
suspend fun runPlayerInterstitialGate(
    options: PageAdGateOptions,
    failureMemory: PageAdGateFailureMemory,
    containerShown: Flow<String>,
    timeSource: TimeSource = TimeSource.Monotonic,
    hasBackgroundLoad: () -> Boolean = { false },
    request: suspend (AdRequest) -> Either<AdError, AdSuccess>,
): PageAdGateOutcome {
    // While a failure is remembered, no request is made; a null outcome with loadMs 0 marks the
    // skip.
    if (failureMemory.isActive(options.failureMemoryMs)) {
        return PageAdGateOutcome(result = null, waitMs = 0L)
    }

    val adRequest = AdRequest(
        slot = PlayerInterstitial,
        preShowReleaseAfterMs = options.releaseAfterMs,
    )
    val startedAt = timeSource.markNow()
    var shownAfterMs: Long? = null
    val result = coroutineScope {
        // Only the first emission counts; later emissions are not observed.
        val shownWatcher = launch {
            containerShown.first()
            shownAfterMs = startedAt.elapsedNow().inWholeMilliseconds
        }
        try {
            request(adRequest)
        } finally {
            // Cancelled even when request throws, so coroutineScope doesn't wait for a container
            // that never shows.
            shownWatcher.cancel()
        }
    }
    // With the container shown at 800 ms and the load ending at 3000 ms, gateMs is 800.
    val gateMs = shownAfterMs ?: startedAt.elapsedNow().inWholeMilliseconds
    val failure = result.leftOrNull()
    // A failure after the container was shown clears the memory instead of recording.
    if (shownAfterMs == null && failure != null) {
        if (failure.isPageAdLoadFailure()) failureMemory.recordFailure()
    } else {
        failureMemory.clear()
    }
    return PageAdGateOutcome(result = result, waitMs = gateMs)
}
