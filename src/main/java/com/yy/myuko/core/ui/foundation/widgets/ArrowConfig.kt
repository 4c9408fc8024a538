/*
 * Immutable settings for a tooltip arrow. The default offset is the full ArrowOffset on horizontal
 * edges and half of it otherwise.
 */
package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

@Immutable
data class ArrowConfig(
    val direction: ArrowDirection = ArrowDirection.BottomStart,
    val width: Dp = BubbleTooltipDefaults.ArrowWidth,
    val height: Dp = BubbleTooltipDefaults.ArrowHeight,
    val offset: Dp = if (direction.isHorizontalEdge) {
        BubbleTooltipDefaults.ArrowOffset
    } else {
        BubbleTooltipDefaults.ArrowOffset / 2
    }
)
