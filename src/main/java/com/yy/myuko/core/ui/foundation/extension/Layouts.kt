package com.yy.myuko.core.ui.foundation.extension

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp

/** These paddings with the given sides replaced. */
@Composable
fun PaddingValues.copy(
    start: Dp? = null,
    top: Dp? = null,
    end: Dp? = null,
    bottom: Dp? = null,
): PaddingValues {
    val direction = LocalLayoutDirection.current
    return PaddingValues(
        start = start ?: calculateStartPadding(direction),
        top = top ?: calculateTopPadding(),
        end = end ?: calculateEndPadding(direction),
        bottom = bottom ?: calculateBottomPadding(),
    )
}

/**
 * Scrolls to [index] with an animation; from far away it first jumps to a few items short of the
 * target, so the animation stays short.
 */
suspend fun LazyListState.animateScrollToItemSmoothly(index: Int = 0, jumpThreshold: Int = 10) {
    val current = firstVisibleItemIndex
    if (current - index > jumpThreshold) scrollToItem(index + jumpThreshold)
    else if (index - current > jumpThreshold) scrollToItem(index - jumpThreshold)
    animateScrollToItem(index)
}
