/*
 * Pairs a computed item width with a flag for whether the items overflow.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.ui.unit.Dp

data class AdaptiveItemWidth(
    val itemWidth: Dp,
    val isOverflowing: Boolean,
)
