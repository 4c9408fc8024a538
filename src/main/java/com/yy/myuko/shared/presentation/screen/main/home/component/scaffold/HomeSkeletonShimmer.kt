/*
 * Bundles parameters for the home skeleton shimmer (animated progress, root window offset, span
 * and band sizes in pixels, base and highlight colors), beside the skeleton corner radii.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * progress and rootPositionInWindow are State holders, so each read of value gives the current
 * number rather than one captured at construction.
 */
internal class HomeSkeletonShimmer(
    val progress: State<Float>,
    val rootPositionInWindow: State<Offset>,
    val spanPx: Float,
    val bandPx: Float,
    val base: Color,
    val highlight: Color,
) {
    companion object
}

/** 首页骨架各占位块的圆角。 */
internal object HomeSkeletonRadius {
    val banner: Dp = 12.dp
    val title: Dp = 4.dp
    val poster: Dp = 8.dp
    val nameLine: Dp = 3.dp
}
