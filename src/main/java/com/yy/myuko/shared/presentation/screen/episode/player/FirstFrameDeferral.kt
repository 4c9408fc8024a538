package com.yy.myuko.shared.presentation.screen.episode.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Defers a Compose subtree to the next frame after first composition.
 *
 * The returned [State] is `false` until one frame has passed after the first composition,
 * then it flips to `true`.
 */
// LaunchedEffect(Unit): runs once for this composition.
@Composable
@Suppress("DirectLaunchedEffect")
internal fun rememberDeferredUntilNextFrame(): State<Boolean> {
    val ready = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // If ready is already true, the frame wait is skipped and the state is not set again.
        if (!ready.value) {
            // Suspends until the next frame is produced, so the subtree only appears after one
            // frame has passed.
            withFrameNanos { /* wait one frame */ }
            ready.value = true
        }
    }
    // The same remembered State is returned on every recomposition.
    return ready
}

/**
 * Suspends until [composed] becomes true, or returns `false` after [timeoutMs].
 */
internal suspend fun awaitComposedOrTimeout(composed: State<Boolean>, timeoutMs: Long = 1_000L): Boolean =
    withTimeoutOrNull(timeoutMs) { snapshotFlow { composed.value }.first { it } } ?: false
