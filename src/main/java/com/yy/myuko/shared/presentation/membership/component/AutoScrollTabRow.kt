package com.yy.myuko.shared.presentation.membership.component

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Scrolls [scrollState] horizontally so [selectedTab]'s tab lands as close to
 * the viewport's horizontal center as the scroll bounds allow. Snaps to the
 * nearest boundary automatically when the tab is at the start or end of the
 * list — no dead space.
 */
@Composable
fun AutoScrollSelectedTab(
    selectedTab: Int,
    scrollState: ScrollState,
    tabBounds: Map<Int, TabBounds>,
    viewportWidth: Int,
) {
    // Bounds and maxValue are keys so the effect reruns once the tab is measured or the content
    // resizes. A run that finds no bounds just returns.
    LaunchedEffect(selectedTab, tabBounds[selectedTab], viewportWidth, scrollState.maxValue) {
        val bounds = tabBounds[selectedTab] ?: return@LaunchedEffect
        if (viewportWidth <= 0) return@LaunchedEffect
        val tabCenter = bounds.x + bounds.width / 2f
        // For example, x=300, width=100 and viewport 400 give center 350 and scroll 150. A tab
        // near the start goes negative and clamps to 0.
        val desiredScroll = (tabCenter - viewportWidth / 2f).toInt()
            .coerceIn(0, scrollState.maxValue)
        scrollState.animateScrollTo(desiredScroll)
    }
}
