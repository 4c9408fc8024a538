/*
 * One glow circle's center, radius, alpha and Dp blur, visible only within this file.
 */
package com.yy.myuko.shared.presentation.screen.welfare

import androidx.compose.ui.unit.Dp

private data class WatchCardGlowCircle(
    val centerX: Float,
    val centerY: Float,
    val radius: Float,
    val alpha: Float,
    val blur: Dp,
)
