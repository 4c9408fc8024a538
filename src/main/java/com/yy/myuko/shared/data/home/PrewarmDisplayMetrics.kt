/*
 * Carries the window width, density and optional height used by home prefetch, read from a
 * Context's display metrics, with a fixed 1080-wide 3x fallback for callers.
 */
package com.yy.myuko.shared.data.home

/**
 * 首页预取使用的显示尺寸。
 *
 * - [widthPx]：窗口物理像素宽。
 * - [density]：屏幕密度，用于 dp → px 换算。
 * - [heightPx]：可选的像素高，未知时为 null。
 */
internal data class PrewarmDisplayMetrics(
    val widthPx: Int,
    val density: Float,
    val heightPx: Int? = null,
) {
    companion object {
        /** 3x、1080 宽的保守兜底。 */
        val Fallback: PrewarmDisplayMetrics = PrewarmDisplayMetrics(widthPx = 1080, density = 3f)
    }
}

/** 当前窗口的显示尺寸；读不到（无资源或宽为 0）时为 null。 */
internal fun android.content.Context.prewarmDisplayMetrics(): PrewarmDisplayMetrics? {
    val metrics = resources?.displayMetrics ?: return null
    // A non-positive width makes the metrics unusable, so null is returned; a non-positive height
    // only turns heightPx into null.
    if (metrics.widthPixels <= 0) return null
    return PrewarmDisplayMetrics(
        widthPx = metrics.widthPixels,
        density = metrics.density,
        heightPx = metrics.heightPixels.takeIf { it > 0 },
    )
}
