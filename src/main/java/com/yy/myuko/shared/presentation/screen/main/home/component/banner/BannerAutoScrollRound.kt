/*
 * The banner autoscroll rounds: BannerTouchEpoch collects the touch and visibility signals of one
 * slider, HomeBannerRoundCounter keeps the advances of the current round, autoScrollRound arms a
 * round from the lifecycle and gate inputs, and autoScrollCollect advances the pager until the
 * round's limit.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.time.Duration

/**
 * Touch and visibility signals of one banner slider. [value] counts finished touches, so each
 * touch starts a new autoscroll round; [pressed] holds while a finger is down.
 */
@Stable
class BannerTouchEpoch {
    var value: Int by mutableIntStateOf(0)
        private set

    var pressed: Boolean by mutableStateOf(false)
        private set

    private var checked by mutableStateOf(false)
    private var visibleFraction by mutableFloatStateOf(0f)

    /** Before the first layout check the banner counts as visible enough. */
    val visibleEnough: Boolean
        get() = !checked || isBannerVisibleEnough(visibleFraction)

    fun onTouchDown() {
        pressed = true
    }

    fun onTouchUp() {
        pressed = false
        value++
    }

    fun onVisibilityCheck() {
        checked = true
    }

    fun updateVisibleFraction(fraction: Float) {
        visibleFraction = fraction
    }
}

/** Automatic advances of the current round of one slider, capped at [limit]. */
class HomeBannerRoundCounter(pageCount: Int) {
    val limit: Int = homeBannerAutoAdvanceLimit(pageCount)

    private var signals: HomeBannerRoundSignals? = null

    /** Number of the current round; a new round starts on [homeBannerRoundsShouldReset]. */
    var round: Int = 0
        private set

    var advances: Int = 0
        private set

    /** Takes the latest signals, starting a new round when they call for one. */
    fun update(next: HomeBannerRoundSignals) {
        val previous = signals
        signals = next
        if (previous != null && homeBannerRoundsShouldReset(previous, next)) {
            round++
            advances = 0
        }
    }

    val capped: Boolean get() = advances >= limit

    fun advanced() {
        advances++
    }
}

/** One armed autoscroll round of slider [instanceId]. */
data class AutoScrollRound(val instanceId: Int, val round: Int)

/**
 * Arms a round from the lifecycle [state] and [gate]: first whether the pager may advance now,
 * second the round it belongs to. Logs the gate when it changes.
 */
fun autoScrollRound(
    tracker: HomeBannerRoundCounter,
    instanceId: Int,
    pagerState: PagerState,
    state: Lifecycle.State,
    gate: BannerGateInputs,
): Pair<Boolean, AutoScrollRound> {
    val resumed = state.isAtLeast(Lifecycle.State.RESUMED)
    tracker.update(
        HomeBannerRoundSignals(resumed, gate.active, gate.transitioning, gate.touchEpoch, gate.refreshEpoch),
    )
    val run = shouldAutoAdvanceBanner(
        lifecycleState = state,
        navigationTransitioning = gate.transitioning,
        userHolding = gate.dragging,
        active = gate.active,
        covered = gate.covered,
        visibleEnough = gate.visible,
    )
    homeBannerAutoScrollLog.d {
        homeBannerAutoScrollGateLog(
            instanceId = instanceId,
            visiblePageIndex = pagerState.currentPage,
            lifecycleState = state,
            isTransitioning = gate.transitioning,
            isUserDragging = gate.dragging,
            isBannerActive = gate.active,
            isCovered = gate.covered,
            isSignificantlyVisible = gate.visible,
        )
    }
    return run to AutoScrollRound(instanceId, tracker.round)
}

/**
 * A pager left between two pages (an advance cut off by a touch) is settled back onto its page
 * before the round goes on. True when that settling was itself interrupted, so the round stops
 * and waits for the next gate change.
 */
suspend fun interruptStaleAutoScroll(round: AutoScrollRound, pagerState: PagerState): Boolean {
    if (abs(pagerState.currentPageOffsetFraction) < 0.001f) return false
    homeBannerAutoScrollLog.d { homeBannerAutoScrollInterruptedLog(round.instanceId, pagerState.currentPage) }
    return !scrollUnlessInterrupted { pagerState.animateScrollToPage(pagerState.currentPage) }
}

/** Advances the pager one page every [duration] until the round's limit or an interruption. */
suspend fun autoScrollCollect(
    autoScrollTracker: HomeBannerRoundCounter,
    pagerState: PagerState,
    duration: Duration,
    railPageView: Int,
) {
    while (true) {
        delay(duration)
        if (autoScrollTracker.capped) {
            homeBannerAutoScrollLog.d {
                homeBannerAutoScrollCappedLog(railPageView, pagerState.currentPage, autoScrollTracker.limit)
            }
            return
        }
        val from = pagerState.currentPage
        val completed = scrollUnlessInterrupted { pagerState.animateScrollToPage(from + 1) }
        if (!completed) {
            homeBannerAutoScrollLog.d { homeBannerAutoScrollInterruptedLog(railPageView, pagerState.currentPage) }
            return
        }
        autoScrollTracker.advanced()
        homeBannerAutoScrollLog.d { homeBannerAutoScrollAdvanceLog(railPageView, from, pagerState.currentPage) }
    }
}
