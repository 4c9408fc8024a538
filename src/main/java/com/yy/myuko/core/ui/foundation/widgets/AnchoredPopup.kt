package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup

/** A popup placed at [anchorAlignment] of its parent, moved by [offset] pixels. */
@Composable
fun AnchoredPopup(
    anchorAlignment: Alignment,
    offset: IntOffset = IntOffset.Zero,
    content: @Composable () -> Unit,
) {
    Popup(alignment = anchorAlignment, offset = offset) {
        content()
    }
}
