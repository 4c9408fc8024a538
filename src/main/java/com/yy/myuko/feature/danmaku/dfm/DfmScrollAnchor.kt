/*
 * Models a linear horizontal scroll from one anchor point. Progress grows by the elapsed time
 * divided by durationMillis: 0 is the right edge and 1 is fully past the left edge plus the
 * margin. dfmReanchorScroll builds new anchors from progressAt, so a change of duration keeps the
 * current position. equals and hashCode cover all three fields.
 */
package com.yy.myuko.feature.danmaku.dfm

import kotlin.math.ceil

/** 滚动弹幕的横向锚点：记录某一时刻的已播时长与视觉进度，用于推算之后的位置。 */
class DfmScrollAnchor(
    val elapsedMillis: Float,
    /** 锚点时刻的视觉进度。 */
    private val progress: Float,
    private val durationMillis: Long,
) {
    /** 从起点到滚出画面的总时长（毫秒，至少 1）。 */
    val lifetimeMillis: Long
        get() = ceil(elapsedMillis + (1f - progress) * durationMillis - DFM_LIFETIME_FLOOR_EPSILON)
            .toLong()
            .coerceAtLeast(1L)

    /** 时刻 `nowMillis` 的画布 left：left = W - (W + 边距) × progressAt(now)。 */
    fun leftPx(widthPx: Int, marginPx: Float, nowMillis: Float): Float {
        val width = widthPx.toFloat()
        // Example: width 1000, margin 100 and progress 0.5 give 1000 − 1100 × 0.5 = 450.
        return width - (width + marginPx) * progressAt(nowMillis)
    }

    /**
     * Linear and unclamped, so results below 0 or above 1 are possible; a non-positive duration
     * counts as already finished.
     */
    fun progressAt(nowMillis: Float): Float =
        if (durationMillis <= 0L) 1f else progress + (nowMillis - elapsedMillis) / durationMillis.toFloat()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DfmScrollAnchor) return false
        // compareTo treats NaN as equal to itself and separates 0.0 from −0.0, which matches
        // Float.hashCode.
        if (elapsedMillis.compareTo(other.elapsedMillis) != 0) return false
        if (progress.compareTo(other.progress) != 0) return false
        return durationMillis == other.durationMillis
    }

    override fun hashCode(): Int =
        (elapsedMillis.hashCode() * 31 + progress.hashCode()) * 31 + durationMillis.hashCode()

    override fun toString(): String =
        "DfmScrollAnchor(elapsedMillis=$elapsedMillis, progress=$progress, durationMillis=$durationMillis)"

    private companion object {
        /**
         * Subtracted before ceil so that float noise such as 5000.0002 still rounds to 5000 rather
         * than 5001.
         */
        const val DFM_LIFETIME_FLOOR_EPSILON = 1e-3f
    }
}
