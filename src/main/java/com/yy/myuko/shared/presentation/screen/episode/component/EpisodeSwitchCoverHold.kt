package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.delay
import kotlin.time.TimeSource

@Composable
internal fun rememberSwitchCoverHold(
    key: Any?,
    cover: Boolean,
    coverWithLoading: Boolean,
    loadingAllowed: Boolean = true,
    morphMs: Long = 0L,
    clock: (() -> Long)? = null,
): SwitchCoverHoldFrame {
    val hold = remember { SwitchCoverHold() }
    val start = remember { TimeSource.Monotonic.markNow() }
    val currentClock = remember(clock) {
        // The default clock is monotonic milliseconds since first composition, so wall-clock
        // changes cannot shift wake times.
        clock ?: { start.elapsedNow().inWholeMilliseconds }
    }
    // Local tick that forces recomposition; bumped by the timer below so the
    // time-derived frame values update without any other input.
    val tick = remember { mutableIntStateOf(0) }
    // Reading the tick subscribes this composable to it; without the read, bumping it from the
    // effect would never recompose.
    tick.intValue
    val frame = hold.update(key, cover, coverWithLoading, currentClock(), loadingAllowed, morphMs)
    // While morphing (Holding, progress < 1) the effect ticks on every frame;
    // otherwise it sleeps straight until the next wake time.
    val morphing = frame.phase == SwitchCoverPhase.Holding && frame.morphProgress < 1f
    val phase = frame.phase
    val wakeAtMs = frame.wakeAtMs
    // The keys restart the effect when phase, wake time or morphing changes, cancelling any
    // pending delay or frame loop.
    LaunchedEffect(phase, wakeAtMs, morphing) {
        // A null wake time means nothing time-driven is pending, so no timer runs.
        val wake = wakeAtMs ?: return@LaunchedEffect
        if (phase == SwitchCoverPhase.Covered || (phase == SwitchCoverPhase.Holding && !morphing)) {
            delay((wake - currentClock()).coerceAtLeast(0L))
            tick.intValue += 1
        } else {
            // Tick once per frame until the wake time, then once more.
            while (currentClock() < wake) {
                withFrameNanos { }
                tick.intValue += 1
            }
            // This extra bump also covers a wake time already passed, when the loop never runs, so
            // the frame still moves past its wake point.
            tick.intValue += 1
        }
    }
    return frame
}

@Composable
internal fun rememberSwitchCoverHoldState(
    key: Any?,
    cover: Boolean,
    coverWithLoading: Boolean,
    loadingAllowed: Boolean = true,
    morphMs: Long = 0L,
    clock: (() -> Long)? = null,
): SwitchCoverHoldState {
    val state = remember { SwitchCoverHoldState() }
    val start = remember { TimeSource.Monotonic.markNow() }
    val currentClock = remember(clock) {
        clock ?: { start.elapsedNow().inWholeMilliseconds }
    }
    // Reading discreteTick subscribes this caller to discrete phase / loading
    // changes only, not to every alpha change.
    state.discreteTick
    state.key = key
    state.cover = cover
    state.coverWithLoading = coverWithLoading
    state.loadingAllowed = loadingAllowed
    state.morphMs = morphMs
    val frame = state.recompute(currentClock())
    // Records the frame this composition rendered; the effect compares later frames against it.
    state.composed = frame
    LaunchedEffect(state, frame.phase, frame.wakeAtMs, frame.forceLoading) {
        // Re-derive the frame at each wake until its phase or forced loading
        // differs from the composed one, then bump discreteTick.
        var f = frame
        while (true) {
            // Once no wake time is pending, the effect ends without recomposing the caller.
            val wake = f.wakeAtMs ?: return@LaunchedEffect
            if (f.phase == SwitchCoverPhase.Settling ||
                f.phase == SwitchCoverPhase.Fading ||
                (f.phase == SwitchCoverPhase.Holding && f.morphProgress < 1f)
            ) {
                // Time-driven phases advance every frame, so pace to the display.
                withFrameNanos { }
            } else {
                // Otherwise sleep straight to the wake time.
                delay((wake - currentClock()).coerceAtLeast(0L))
            }
            f = state.recompute(currentClock())
            val last = state.composed
            // Changes limited to alpha or morph progress keep looping without bumping
            // discreteTick.
            if (f.phase != last.phase || f.forceLoading != last.forceLoading) break
        }
        // The bump recomposes discreteTick readers, whose new frame keys then restart this effect.
        state.discreteTick += 1
    }
    return state
}

/**
 * Returns the overlay state to render in the center slot, replacing Playing
 * with [heldLoading] while the hold forces loading.
 */
internal fun switchCoverCenterOverlay(
    overlay: CenterOverlayState,
    hold: SwitchCoverHoldFrame,
    heldLoading: CenterOverlayState,
): CenterOverlayState = if (hold.forceLoading && overlay == CenterOverlayState.Playing) {
    heldLoading
} else {
    overlay
}

/**
 * Returns the alpha multiplier applied to the center overlay container while
 * the hold is fading. Non-loading overlays ignore the hold and remain at full
 * opacity.
 */
internal fun switchCoverOverlayAlpha(
    overlay: CenterOverlayState,
    hold: SwitchCoverHoldFrame,
): Float = if (overlay.isPlayerLoadingOverlay() && hold.phase == SwitchCoverPhase.Fading) hold.alpha else 1f

/**
 * Returns the alpha multiplier applied to the center overlay container while
 * the hold is fading. Non-loading overlays ignore the hold and remain at full
 * opacity.
 */
internal fun switchCoverOverlayAlpha(
    overlay: CenterOverlayState,
    hold: SwitchCoverHoldState,
): Float = if (overlay.isPlayerLoadingOverlay() && hold.fadingNow) hold.alpha else 1f
