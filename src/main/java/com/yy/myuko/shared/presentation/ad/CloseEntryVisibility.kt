/*
 * Holds visible and full pixel sizes plus an optional node string, compared by value.
 */
package com.yy.myuko.shared.presentation.ad

data class CloseEntryVisibility(
    val visibleWidthPx: Int,
    val visibleHeightPx: Int,
    val fullWidthPx: Int,
    val fullHeightPx: Int,
    val node: String?,
)
