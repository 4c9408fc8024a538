/*
 * Computes each frame of a positioned danmaku. frameAt turns the elapsed time into a linear alpha
 * and a movement progress, applies easeOut unless the spec is linear, and then maps that progress
 * to a point. With two or more path points the point comes from pointOnPath, which walks the
 * precomputed segment lengths; otherwise it is a straight interpolation from start to end.
 */
package com.yy.myuko.feature.danmaku.api

import kotlin.math.sqrt

/** 两点间的直线距离。 */
private fun distance(a: PositionedPoint, b: PositionedPoint): Float {
    val dx = b.x - a.x
    val dy = b.y - a.y
    return sqrt(dx * dx + dy * dy)
}

/**
 * 把 [PositionedDanmakuSpec] 算成 [timeMillis] 这一帧的快照；
 * 超出 0..durationMillis 时为 null。
 * α 按整条时长线性补间并夹到 0..1；位置 = path 按段长插值 /
 * 无 path 时 start→end lerp；timeMillis ≤ moveDelay 时 progress = 0。
 */
fun PositionedDanmakuSpec.frameAt(timeMillis: Long): PositionedFrame? {
    if (timeMillis < 0 || timeMillis > durationMillis) return null
    // α 按整条弹幕时长归一。
    val t = if (durationMillis > 0) timeMillis.toFloat() / durationMillis else 1f
    val alpha = (alphaFrom + (alphaTo - alphaFrom) * t).coerceIn(0f, 1f)
    // 滑动归一：延迟冻结，延后窗匀速，窗外静止（窗=0 即瞬移）。
    var progress = when {
        timeMillis <= moveDelayMillis -> 0f
        // With a 1000 ms delay, a 2000 ms move and timeMillis 2000, progress is 1000 / 2000 = 0.5.
        moveDurationMillis > 0 -> ((timeMillis - moveDelayMillis).toFloat() / moveDurationMillis).coerceIn(0f, 1f)
        else -> 1f
    }
    // easeOut(0.5) = 1 - 0.25 = 0.75.
    if (!linear) progress = easeOut(progress)
    val p = if (path.size >= 2) pointOnPath(path, pathSegmentLengths, pathTotalLength, progress)
        else PositionedPoint(
            startX + (endX - startX) * progress,
            startY + (endY - startY) * progress,
        )
    return PositionedFrame(p.x, p.y, alpha, rotateZ, rotateY)
}

/** 按段长沿 path 取 progress 处的点；progress 先夹到 0..1，totalLength ≤ 0 时取首点。 */
internal fun pointOnPath(
    path: List<PositionedPoint>,
    lengths: FloatArray,
    totalLength: Float,
    progress: Float,
): PositionedPoint {
    // A path of zero total length stays on its first point.
    if (totalLength <= 0f) return path.first()
    var target = totalLength * progress.coerceIn(0f, 1f)
    for (i in lengths.indices) {
        val seg = lengths[i]
        // 走到这一段的落点（含末段收口）——局部参数，不改循环变量。
        if (target <= seg || i == lengths.lastIndex) {
            val t = if (seg > 0f) (target / seg).coerceIn(0f, 1f) else 1f
            val a = path[i]
            val b = path[i + 1]
            return PositionedPoint(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
        }
        target -= seg
    }
    // This is reached only when lengths is empty.
    return path.last()
}

/** easeOut 曲线 t -> 1-(1-t)^2。 */
internal fun easeOut(t: Float): Float {
    val inv = 1f - t
    return 1f - inv * inv
}
