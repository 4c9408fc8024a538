/*
 * Builds a composed modifier that reads the layout direction, picks the backward and forward arrow
 * keys from it, and chains two onKey handlers that call the latest callbacks.
 */
package com.yy.myuko.feature.videoplayer.ui.gesture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.yy.myuko.core.ui.foundation.effect.onKey

/**
 * Maps the left/right direction keys to backward/forward seeking.
 * The mapping is mirrored when the layout direction is RTL.
 */
fun Modifier.onKeyboardHorizontalDirection(
    onBackward: () -> Unit,
    onForward: () -> Unit,
): Modifier = composed(
    inspectorInfo = {
        name = "keyboardSeek"
    },
) {
    // Reading this local ties the block to the direction, so a direction change recomposes it and
    // swaps the two keys.
    val layoutDirection = LocalLayoutDirection.current
    val backwardKey = when (layoutDirection) {
        LayoutDirection.Ltr -> Key.DirectionLeft
        LayoutDirection.Rtl -> Key.DirectionRight
    }
    val forwardKey = when (layoutDirection) {
        LayoutDirection.Ltr -> Key.DirectionRight
        LayoutDirection.Rtl -> Key.DirectionLeft
    }
    // The handlers read these holders when a key arrives, so lambdas passed in a later
    // recomposition are the ones called.
    val currentOnBackward by rememberUpdatedState(onBackward)
    val currentOnForward by rememberUpdatedState(onForward)
    onKey(backwardKey) { currentOnBackward() }
        .onKey(forwardKey) { currentOnForward() }
}
