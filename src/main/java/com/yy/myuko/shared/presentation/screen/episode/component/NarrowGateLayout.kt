/*
 * Holds the button height and link visibility for a narrow gate layout.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.ui.unit.Dp

data class NarrowGateLayout(
    val buttonHeight: Dp,
    val showLink: Boolean,
)
