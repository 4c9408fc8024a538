package com.yy.myuko.feature.danmaku.dfm

/**
 * Render settings the D-FM danmaku renderer works with. Every field is a
 * primitive (or a boxed nullable primitive).
 */
data class DfmSettings(
    val transparency: Float,
    val scaleTextSize: Float,
    val scrollSpeedFactor: Float,
    /** Null when the number of scroll lines is not limited. */
    val maxScrollLines: Int?,
    val preventOverlap: Boolean,
    val maxOnScreen: Int,
    val showTop: Boolean,
    val showBottom: Boolean,
    val showScroll: Boolean,
    val strokeWidthPx: Float,
    val strokeColor: Int,
    val bold: Boolean,
    val enableColor: Boolean,
    val lineMarginPx: Int = 0,
    val safeSeparationPx: Float = 0f,
    val safeTopPx: Int = 0,
    val hardCap: Int = 0,
)
