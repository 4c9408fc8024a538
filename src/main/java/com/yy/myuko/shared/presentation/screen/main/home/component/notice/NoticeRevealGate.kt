/*
 * Decides when a home-screen notice panel may be revealed and how long its close is held back.
 * Pointer presses and nested scrolls are recorded on a NoticeScrollActivity. awaitNoticeReveal
 * waits, up to a backstop, for backend readiness combined with an optional frame-committed flow,
 * then waits for scrolling to go idle, and reports which condition ended the wait. The frame
 * helpers wait on the frame clock, or on a posted visual-state callback with a fallback.
 * debounceNoticeClose delays false close signals so that a newer value can cancel them.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.notice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

const val ReducedMotionNoticeCloseDelayMs: Long = 300L

const val VisibleNoticePanelAlpha: Float = 0.01f

/**
 * Returns the near-transparent alpha only while a delayed close is requested and closing has not
 * begun; for example, isClosing=false with delayedCloseRequested=true gives 0.01f, and every other
 * combination gives fallbackAlpha.
 */
fun noticePanelAlpha(isClosing: Boolean, delayedCloseRequested: Boolean, fallbackAlpha: Float): Float {
    return if (!isClosing && delayedCloseRequested) {
        VisibleNoticePanelAlpha
    } else {
        fallbackAlpha
    }
}

/**
 * A null isCovered counts as not covered, and the cover shows only on iOS with no close underway
 * or pending.
 */
fun noticePlainTextCoverVisible(isCovered: Boolean?, platformIsIos: Boolean, isClosing: Boolean, delayedCloseRequested: Boolean): Boolean = isCovered == true && platformIsIos && !isClosing && !delayedCloseRequested

/**
 * Only reduced motion on a non-iOS platform gives 300 ms; every other combination closes
 * immediately.
 */
fun noticeCloseDelayMs(prefersReducedMotion: Boolean, isIos: Boolean): Long = if (prefersReducedMotion && !isIos) {
    ReducedMotionNoticeCloseDelayMs
} else {
    0L
}

/**
 * closeDelayMs is read again for each false value. collectLatest cancels a wait still in progress,
 * so false followed by true within the delay emits only true, while true values pass through at
 * once.
 */
fun Flow<Boolean>.debounceNoticeClose(closeDelayMs: () -> Long, wait: suspend (Long) -> Unit): Flow<Boolean> {
    val source = this
    return channelFlow {
        source.collectLatest { signal ->
            // Closing is delayed; a newer value cancels the pending close.
            if (!signal) {
                wait(closeDelayMs())
            }
            send(signal)
        }
    }
}

@Composable
fun rememberNoticeScrollActivity(): NoticeScrollActivity = remember {
    val start = TimeSource.Monotonic.markNow()
    NoticeScrollActivity { start.elapsedNow().inWholeMilliseconds }
}

fun Modifier.trackNoticeScrollActivity(activity: NoticeScrollActivity): Modifier {
    val nestedScrollConnection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // A zero offset is not counted as activity, and returning Zero consumes nothing, so
            // the scroll itself is left unchanged.
            if (available != Offset.Zero) {
                activity.onScroll()
            }
            return Offset.Zero
        }
    }
    // Keyed on activity, so the loop restarts when a different instance is passed.
    return pointerInput(activity) {
        awaitPointerEventScope {
            // Mirrors whether any pointer is currently down.
            while (true) {
                val event = awaitPointerEvent()
                activity.pressed.value = event.changes.any { it.pressed }
            }
        }
    }.nestedScroll(nestedScrollConnection)
}

fun noticeRevealReady(backendReady: Boolean, visualFrameCommitted: Boolean): Boolean = backendReady && visualFrameCommitted

suspend fun awaitNoticeReveal(revealReady: Flow<Boolean>, scrollActivity: NoticeScrollActivity?, backstopMs: Long, scrollIdleTimeoutMs: Long, visualFrameCommitted: Flow<Boolean>?): NoticeRevealReason {
    // When no frame flow is given, a constant true makes readiness depend on revealReady alone.
    val readiness = combine(revealReady, visualFrameCommitted ?: flowOf(true)) { hydrated: Boolean, frameCommitted: Boolean ->
        noticeRevealReady(hydrated, frameCommitted)
    }
    // Only the readiness wait is bounded by backstopMs; the scroll-idle wait below runs after it,
    // so the total time can exceed the backstop.
    val ready = withTimeoutOrNull(backstopMs) {
        readiness.first { it }
    } != null
    if (scrollActivity != null) {
        awaitNoticeScrollIdle(scrollActivity, scrollIdleTimeoutMs)
    }
    // Timeout takes precedence; otherwise the result records whether a frame flow was supplied.
    return when {
        !ready -> NoticeRevealReason.Timeout
        visualFrameCommitted == null -> NoticeRevealReason.Ready
        else -> NoticeRevealReason.FrameCommitted
    }
}

// Suspends until no pointer is down and the last scroll is at least idleMs ago.
suspend fun awaitNoticeScrollIdle(activity: NoticeScrollActivity, idleMs: Long) {
    activity.pressed.first { !it }
    while (true) {
        val lastScrollAtMs = activity.lastScrollAtMs.value
        val remainingMs = if (lastScrollAtMs == null) {
            0L
        } else {
            // For example, with idleMs=500 and the last scroll 200 ms ago, this waits 300 ms and
            // then re-checks, because a newer scroll may have moved lastScrollAtMs. A null value
            // means no scroll has happened, so only the pointer matters.
            idleMs - (activity.nowMs() - lastScrollAtMs)
        }
        if (remainingMs <= 0L) {
            if (!activity.pressed.value) {
                return
            }
        } else {
            delay(remainingMs)
        }
        // A press that starts during the delay blocks here until it is released, and then the
        // remaining time is recomputed.
        activity.pressed.first { !it }
    }
}

/**
 * Returns Unit once frames span ms, measured from the first frame's timestamp, or null after
 * graceMs+ms if frames stop; with ms=300 that limit is 1000 ms.
 */
suspend fun awaitNoticeFrameDelay(ms: Long, graceMs: Long = 700L): Unit? {
    val timeoutMs = graceMs + ms
    return withTimeoutOrNull(timeoutMs) {
        var startNanos = -1L
        while (true) {
            val frameTimeNanos = withFrameNanos { it }
            if (startNanos < 0L) {
                startNanos = frameTimeNanos
            }
            if ((frameTimeNanos - startNanos) / 1_000_000L >= ms) {
                break
            }
        }
    }
}

suspend fun awaitNoticeFrameSignal(postVisualState: ((() -> Unit)) -> Boolean, fallbackDelayMs: Long, animationFrameProbe: suspend () -> Boolean): NoticeFrameSignal? {
    return coroutineScope {
        val mustHandleVisualFrame = CompletableDeferred<Unit>()
        // The return value tells whether the callback was registered; if it was not, only the
        // fallback can decide.
        val visualFrameRequested = postVisualState {
            mustHandleVisualFrame.complete(Unit)
        }
        val visualFrameFallback = async {
            rafNoticeFrameSignal(visualFrameRequested, fallbackDelayMs, animationFrameProbe)
        }
        val signal = if (!visualFrameRequested) {
            visualFrameFallback.await()
        } else {
            select {
                mustHandleVisualFrame.onAwait { NoticeFrameSignal.VisualState }
                visualFrameFallback.onAwait { it }
            }
        }
        // Cancels the fallback if it lost the race; this has no effect if it already finished.
        visualFrameFallback.cancel()
        when {
            signal != null -> signal
            !visualFrameRequested -> null
            else -> {
                mustHandleVisualFrame.await()
                NoticeFrameSignal.VisualState
            }
        }
    }
}
