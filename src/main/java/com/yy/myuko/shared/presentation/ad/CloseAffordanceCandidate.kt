/*
 * Value-compared snapshot of one view's labels, pixel sizes, visibility, clickability and alpha;
 * it only holds data and checks nothing.
 */
package com.yy.myuko.shared.presentation.ad

data class CloseAffordanceCandidate(
    val text: String?,
    val contentDescription: String?,
    val idName: String?,
    val isShown: Boolean,
    val widthPx: Int,
    val heightPx: Int,
    val visibleInWindow: Boolean,
    val clickable: Boolean,
    val visibleWidthPx: Int,
    val visibleHeightPx: Int,
    val ownTapTarget: Boolean,
    val effectiveAlpha: Float,
)
