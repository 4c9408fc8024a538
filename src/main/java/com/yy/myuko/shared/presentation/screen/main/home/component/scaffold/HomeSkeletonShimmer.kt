package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * Progress and position stay State so each use reads the current value.
 */
private class HomeSkeletonShimmer(
    val progress: State<Float>,
    val rootPositionInWindow: State<Offset>,
    val spanPx: Float,
    val bandPx: Float,
    val base: Color,
    val highlight: Color,
) {
    companion object
}
