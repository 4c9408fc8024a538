/*
 * Computes the search loading overlay's phase by feeding a gate state machine with input changes,
 * elapsed time and draw reports, and supplies a modifier that reports when the overlay content has
 * been drawn. The effect restarts when the gate, signal or frame clock changes. For each input it
 * first applies any pending draw report, then the input. It then loops, waiting frame by frame
 * while a draw is awaited, or sleeping until the gate's next deadline. The modifier sets the
 * shared flag that the loop reads, and the loop clears it when the phase enters Shown.
 */
package com.yy.myuko.shared.presentation.screen.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * Drives a [SearchLoadingGate] from real inputs: it samples the clock itself, re-steps the machine on
 * a coroutine timer while it is counting down, observes [gate]/[drawnSignal] identity and [input]
 * changes, and awaits frames while the gate is waiting for the overlay to be drawn.
 */
@Composable
fun rememberSearchLoadingPhase(
    input: SearchLoadingInput,
    drawnSignal: SearchLoadingDrawnSignal,
    gate: SearchLoadingGate = remember { SearchLoadingGate() },
    timeSource: TimeSource = TimeSource.Monotonic,
    driverFrameClock: MonotonicFrameClock? = null,
): SearchLoadingPhase {
    // Reading this through snapshotFlow lets a new input restart the inner loop via collectLatest
    // without relaunching the effect or resetting the time mark.
    val currentInput by rememberUpdatedState(input)
    var phase by remember { mutableStateOf<SearchLoadingPhase>(SearchLoadingPhase.Hidden) }

    LaunchedEffect(gate, drawnSignal, driverFrameClock) {
        // A supplied clock in the context makes withFrameNanos below wait on that clock instead of
        // the composition's.
        withContext(driverFrameClock ?: EmptyCoroutineContext) {
            // All times passed to the gate are milliseconds since this mark, so a restarted effect
            // starts again from zero.
            val mark = timeSource.markNow()
            fun nowMs(): Long = mark.elapsedNow().inWholeMilliseconds
            snapshotFlow { currentInput }.collectLatest { input ->
                if (gate.awaitingDraw(phase) && drawnSignal.drawn) {
                    phase = gate.onDrawn(phase, nowMs())
                }
                phase = gate.onInput(phase, input, nowMs())
                while (true) {
                    val current = phase
                    if (gate.awaitingDraw(current)) {
                        withFrameNanos { }
                        if (drawnSignal.drawn) {
                            phase = gate.onDrawn(current, nowMs())
                        }
                        continue
                    }
                    // A null deadline means nothing is pending, so the loop ends until the next
                    // input.
                    val deadline = gate.nextDeadlineMs(current) ?: break
                    val wait = deadline - nowMs()
                    // When the deadline has already passed, the wait is zero or negative and the
                    // tick runs at once.
                    if (wait > 0L) delay(wait)
                    val next = gate.onTick(current, nowMs())
                    // Clearing on entry to Shown means only a draw after this point confirms the
                    // overlay.
                    if (next is SearchLoadingPhase.Shown && current !is SearchLoadingPhase.Shown) {
                        drawnSignal.drawn = false
                    }
                    phase = next
                }
            }
        }
    }
    return phase
}

/**
 * Flags [signal] once the content below this modifier has been drawn.
 */
fun Modifier.reportSearchLoadingDrawn(signal: SearchLoadingDrawnSignal): Modifier =
    drawWithContent {
        drawContent()
        // Set after drawContent, so the flag only turns true once the content has been drawn.
        signal.drawn = true
    }
