/*
 * Decides when a player loading indicator should show, and logs startup timing. The debounce keeps
 * a loading flag hidden until it has stayed true past an appear delay, then keeps it shown for a
 * minimum dwell. The player variant skips that debounce while loading after a first frame. The
 * timing log restarts its clock each time loading turns true and writes at most one
 * loading-visible line and one first-frame line per cycle.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.yy.myuko.core.platform.logger
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

private val playerLoadingTimingLogger = logger("PlayerLoadingTiming")

/**
 * 启播耗时打点：[loading] 为 true 时开始计时，加载可见与首帧各记一行（每个计时周期各一次）。
 */
@Composable
fun StartupLoadingTimingLog(
    form: String,
    loading: Boolean,
    loadingVisible: Boolean,
    firstFrame: Boolean,
) {
    // Keyed on loading, so each switch to true takes a fresh mark, and a switch to false clears
    // it, which stops all logging below.
    val loadingMark = remember(loading) {
        if (loading) TimeSource.Monotonic.markNow() else null
    }
    // Index 0 marks the loading-visible line and index 1 the first-frame line; a new array on each
    // change of loading resets both.
    val loggedLoadingPhase = remember(loading) { BooleanArray(2) }
    SideEffect {
        val mark = loadingMark ?: return@SideEffect
        // Skipped once the first frame is logged, so a loading state that becomes visible after
        // the first frame is not reported.
        if (loadingVisible && !loggedLoadingPhase[0] && !loggedLoadingPhase[1]) {
            loggedLoadingPhase[0] = true
            val elapsedFromLoading = mark.elapsedNow().inWholeMilliseconds
            val click = PlayClickClock.shared.read(false)
            playerLoadingTimingLogger.i {
                "event=startup_loading_timing form=$form step=loading_visible " +
                    "ms=$elapsedFromLoading${clickTimingTail(click)}"
            }
        }
        if (firstFrame && !loggedLoadingPhase[1]) {
            loggedLoadingPhase[1] = true
            val elapsedFromLoading = mark.elapsedNow().inWholeMilliseconds
            val click = PlayClickClock.shared.read(true)
            playerLoadingTimingLogger.i {
                "event=startup_loading_timing form=$form step=first_frame " +
                    "ms=$elapsedFromLoading loading_shown=${loggedLoadingPhase[0]}" +
                    "${clickTimingTail(click)}"
            }
        }
    }
}

/**
 * Returns an empty string with no reading, so the log line ends after its own fields.
 */
fun clickTimingTail(reading: PlayClickClock.Reading?): String =
    if (reading == null) {
        ""
    } else {
        " click_ms=${reading.sinceClickMs} deferred_ms=${reading.deferredBlockedMs}"
    }

fun CenterOverlayState.isPlayerLoadingOverlay(): Boolean = when (this) {
    is CenterOverlayState.Loading,
    CenterOverlayState.Buffering,
    CenterOverlayState.AdLoading,
    CenterOverlayState.AdWaiting,
        -> true

    else -> false
}

/**
 * 加载显示防抖：[appearDelayMs] 内消失则不显示；
 * 一旦显示则至少保持 [minDwellMs]。
 */
@Composable
fun rememberDebouncedLoadingVisibility(
    loading: Boolean,
    appearDelayMs: Long = 300L,
    minDwellMs: Long = 500L,
): Boolean {
    // Read through state, so the effect, which is keyed only on the timings, sees the latest flag
    // without restarting.
    val loadingState = rememberUpdatedState(loading)
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(appearDelayMs, minDwellMs) {
        var visibleSince: TimeMark? = null
        // collectLatest cancels the running branch on each new value. A false during the appear
        // delay means nothing shows, and a true during the dwell wait cancels the hide.
        snapshotFlow { loadingState.value }.collectLatest { isLoading ->
            if (!isLoading) {
                // The hide waits out the rest of minDwellMs; for example, shown 200 ms ago with
                // the 500 ms default, it delays 300 ms.
                if (appearDelayMs == 0L || visible) {
                    val dwellStart = visibleSince
                    if (dwellStart != null && minDwellMs > 0L) {
                        val remaining = minDwellMs - dwellStart.elapsedNow().inWholeMilliseconds
                        if (remaining > 0) delay(remaining)
                    }
                    visible = false
                } else {
                    visible = false
                }
                visibleSince = null
                return@collectLatest
            }

            if (appearDelayMs > 0L) {
                delay(appearDelayMs)
            }

            visible = true
            visibleSince = TimeSource.Monotonic.markNow()
            // Suspends, so this branch ends only when a new flag value cancels it.
            awaitCancellation()
        }
    }
    return visible
}

/** 播放器加载显示：首帧且加载中时立即显示，否则走防抖。 */
@Composable
fun rememberPlayerLoadingVisibility(loading: Boolean, firstFrame: Boolean = false): Boolean {
    val debouncedLoading = rememberDebouncedLoadingVisibility(
        loading = loading && !firstFrame,
        appearDelayMs = PlayerLoadingTiming.showDelayMs,
        minDwellMs = PlayerLoadingTiming.minVisibleMs,
    )
    return playerLoadingVisible(loading, firstFrame, debouncedLoading)
}

/**
 * With loading and firstFrame both true, this returns true at once, even though the debounce input
 * is false.
 */
internal fun playerLoadingVisible(
    loading: Boolean,
    firstFrame: Boolean,
    debouncedLoading: Boolean,
): Boolean = (firstFrame && loading) || debouncedLoading
