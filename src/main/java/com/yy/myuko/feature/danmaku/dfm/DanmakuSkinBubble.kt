/*
 * Describes a bubble image with its canvas size, scale, slice margins and content insets, and
 * checks whether that geometry can be drawn.
 */
package com.yy.myuko.feature.danmaku.dfm

data class DanmakuSkinBubble(
    val imageUrl: String,
    val canvasWidthPx: Int,
    val canvasHeightPx: Int,
    val assetScale: Float,
    val sliceLeft: Int,
    val sliceTop: Int,
    val sliceRight: Int,
    val sliceBottom: Int,
    val insetLeft: Int,
    val insetTop: Int,
    val insetRight: Int,
    val insetBottom: Int,
) {
    /**
     * Needs a non-empty canvas, a finite positive scale, no negative slice or inset, and opposite
     * slices that leave room between them: a 40px-wide canvas allows sliceLeft + sliceRight up to
     * 39.
     */
    val isDrawable: Boolean
        get() = canvasWidthPx > 0 &&
            canvasHeightPx > 0 &&
            assetScale > 0f &&
            assetScale.isFinite() &&
            sliceLeft >= 0 && sliceTop >= 0 && sliceRight >= 0 && sliceBottom >= 0 &&
            sliceLeft + sliceRight < canvasWidthPx &&
            sliceTop + sliceBottom < canvasHeightPx &&
            insetLeft >= 0 && insetTop >= 0 && insetRight >= 0 && insetBottom >= 0
}
