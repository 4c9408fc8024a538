package com.yy.myuko.core.ui.foundation.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Overlay layer provided to a subtree; 0 by default. */
val LocalOverlayLayer: ProvidableCompositionLocal<Int> = compositionLocalOf { 0 }

/**
 * Registers a modal overlay with [GlobalOverlayPresence] while [present] is true, and releases the
 * registration when it turns false or leaves composition.
 */
@Composable
fun GlobalOverlayPresenceEffect(present: Boolean) {
    // Toggling present removes the effect, so onDispose releases the token; turning true again
    // enters with a new token.
    if (present) {
        DisposableEffect(Unit) {
            val token = GlobalOverlayPresence.enter()
            onDispose { GlobalOverlayPresence.exit(token) }
        }
    }
}

/**
 * Registers a sheet cover for as long as the caller stays in composition and returns the layer it
 * was given (0 until the effect has run).
 */
@Composable
fun rememberSheetCoverLayer(): Int {
    var layer by remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) {
        // Dispose releases the captured value, so exit always matches this entry even if the layer
        // state is changed.
        val entered = GlobalOverlayPresence.sheetEnter()
        layer = entered
        onDispose { GlobalOverlayPresence.sheetExit(entered) }
    }
    // The first composition returns 0, because the effect runs only after it; setting layer then
    // triggers recomposition.
    return layer
}
