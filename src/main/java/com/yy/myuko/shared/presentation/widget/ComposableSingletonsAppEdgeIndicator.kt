/*
 * Holds one shared no-op composable lambda for callers that need empty content.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.runtime.Composable

internal object ComposableSingletonsAppEdgeIndicatorKt {
    internal val emptyContent: @Composable () -> Unit = {}
}
