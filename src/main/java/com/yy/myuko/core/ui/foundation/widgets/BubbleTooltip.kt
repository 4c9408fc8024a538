package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Where a tooltip's arrow sits: the edge it points out of, then its place along that edge. */
enum class ArrowDirection {
    TopStart, TopCenter, TopEnd,
    BottomStart, BottomCenter, BottomEnd,
    StartTop, StartCenter, StartBottom,
    EndTop, EndCenter, EndBottom;

    /** True for arrows on the top or bottom edge. */
    val isHorizontalEdge: Boolean
        get() = ordinal <= BottomEnd.ordinal
}

object BubbleTooltipDefaults {
    val ArrowWidth: Dp = 12.dp
    val ArrowHeight: Dp = 6.dp

    /** Distance of the arrow from the corner it sits next to. */
    val ArrowOffset: Dp = 16.dp
}
