/*
 * Hit-testing for danmaku targets. pickDanmakuHit first returns the first target in list order
 * that contains the point, then falls back to the nearest target whose box, grown about its center
 * to a minimum size, reaches the point. pickDanmakuHitWithLead adds a last pass using
 * danmakuLeadGap, which accepts taps just ahead of a moving target's front edge. The Path helpers
 * add the matching boxes to a path.
 */
package com.yy.myuko.feature.danmaku.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path

import kotlin.math.abs
import kotlin.math.max

/** 将矩形以中心为准扩展到至少 [size] 大小后加入路径。 */
fun Path.addDanmakuHitRect(
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    size: Size
) {
    // Only boxes smaller than size grow; e.g. width 20 with size.width 48 gives padX 14 on each
    // side, while width 60 gives 0.
    val padX = max(0f, (size.width - width) / 2f)
    val padY = max(0f, (size.height - height) / 2f)
    addRect(Rect(left - padX, top - padY, left + width + padX, top + height + padY))
}

/** Adds the box as a rectangle with rounded corners of [cornerRadius]. */
fun Path.addDanmakuHitRect(
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    cornerRadius: CornerRadius,
) {
    addRoundRect(RoundRect(left, top, left + width, top + height, cornerRadius))
}

/**
 * 点击点位于目标行进方向（[dx] 的符号）前方时，返回点击点到目标前沿的距离（px）；
 * 不在目标所在行（按 [size] 高度扩展）内、或距离超过 |[dx]| 时返回 null。
 */
fun danmakuLeadGap(
    c: DanmakuHitTarget,
    x: Float,
    y: Float,
    size: Size?,
    dx: Float
): Float? {
    // A zero or NaN speed has no forward direction, so no lead gap can be measured.
    if (dx == 0f || dx.isNaN()) return null
    val pad = if (size == null) 0f else max(0f, (size.height - c.height) / 2f)
    if (y < c.top - pad || y >= c.top + c.height + pad) return null
    // Negative dx means leftward travel, so the front edge is c.left; e.g. left 100, x 90, dx -15
    // gives gap 10, within 15, so it is returned.
    val gap = if (dx < 0f) c.left - x else x - (c.left + c.width)
    return if (gap in 0f..abs(dx)) gap else null
}

/**
 * 按顺序取第一个包住点击点的目标；无命中时，在按 [size] 居中扩展的范围内
 * 取矩形外缘到点击点距离最近者。
 */
fun pickDanmakuHit(
    ordered: List<DanmakuHitTarget>,
    x: Float,
    y: Float,
    size: Size?
): DanmakuHitTarget? {
    // List order settles overlaps: the first containing target wins even if later ones also
    // contain the point.
    for (i in ordered.indices) {
        val c = ordered[i]
        if (x >= c.left && y >= c.top && x < c.left + c.width && y < c.top + c.height) {
            return c
        }
    }
    if (size == null) return null
    var best: DanmakuHitTarget? = null
    var bestDistSq = Float.POSITIVE_INFINITY
    for (i in ordered.indices) {
        val c = ordered[i]
        val padX = max(0f, (size.width - c.width) / 2f)
        val padY = max(0f, (size.height - c.height) / 2f)
        // A target at least size in both dimensions gets no padding and was already covered by the
        // containment pass.
        if (padX <= 0f && padY <= 0f) continue
        val dx = x - c.left
        val dy = y - c.top
        // Distance past the nearer vertical edge, zero when the point is horizontally inside; e.g.
        // left 0, width 20, x 25 gives 5.
        val outX = max(0f, if (dx < 0f) -dx else dx - c.width)
        val outY = max(0f, if (dy < 0f) -dy else dy - c.height)
        if (outX > padX || outY > padY) continue
        val distSq = outX * outX + outY * outY
        // Strict comparison keeps the earlier target when distances tie.
        if (distSq < bestDistSq) {
            bestDistSq = distSq
            best = c
        }
    }
    return best
}

/**
 * 先按 [pickDanmakuHit] 命中；都失败时，取行进方向前方、间距不超过 [leadPxOf] 的最近目标。
 */
fun pickDanmakuHitWithLead(
    ordered: List<DanmakuHitTarget>,
    x: Float,
    y: Float,
    size: Size?,
    leadPxOf: (DanmakuHitTarget) -> Float
): DanmakuHitTarget? {
    pickDanmakuHit(ordered, x, y, size)?.let { return it }
    var best: DanmakuHitTarget? = null
    var bestGap = Float.POSITIVE_INFINITY
    for (i in ordered.indices) {
        val c = ordered[i]
        // leadPxOf supplies each target's allowed gap, its sign giving the travel direction.
        val gap = danmakuLeadGap(c, x, y, size, leadPxOf(c)) ?: continue
        if (gap < bestGap) {
            bestGap = gap
            best = c
        }
    }
    return best
}
