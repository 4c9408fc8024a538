package com.yy.myuko.shared.presentation.widget

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

/** Horizontal extent of one tab of [FixedTabRow], from the row's left edge. */
@Immutable
data class TabRange(val left: Dp, val right: Dp)
