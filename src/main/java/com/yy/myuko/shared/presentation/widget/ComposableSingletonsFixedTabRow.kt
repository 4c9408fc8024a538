/*
 * Holds shared lambdas for a tab row. One is an indicator that forwards the tab ranges and the
 * selected index to DefaultAnimatedIndicator. The other is empty content.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.runtime.Composable

internal object ComposableSingletonsFixedTabRowKt {
    internal val defaultIndicator: @Composable (List<TabRange>, Int) -> Unit = { positions, index ->
        DefaultAnimatedIndicator(positions, index)
    }

    internal val emptyContent: @Composable () -> Unit = {}
}
