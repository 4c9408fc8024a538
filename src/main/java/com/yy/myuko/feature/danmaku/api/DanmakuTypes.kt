package com.yy.myuko.feature.danmaku.api

/** Where a danmaku runs: scrolling across, or fixed at the top or bottom. */
enum class DanmakuLocation { NORMAL, TOP, BOTTOM }

/** What the app attaches to a danmaku for its own use (likes, skins); the engine only carries it. */
interface DanmakuExtra

/** A point on the positioned-danmaku stage (672 × 438 reference pixels). */
data class PositionedPoint(val x: Float, val y: Float)

/**
 * A positioned (mode 7) danmaku: it moves from start to end, or along [path], over
 * [moveDurationMillis] after [moveDelayMillis], fading from [alphaFrom] to [alphaTo] over
 * [durationMillis].
 */
data class PositionedDanmakuSpec(
    val startX: Float,
    val startY: Float,
    val endX: Float,
    val endY: Float,
    val alphaFrom: Float,
    val alphaTo: Float,
    val durationMillis: Long,
    val text: String,
    val rotateZ: Float,
    val rotateY: Float,
    val moveDurationMillis: Long,
    val moveDelayMillis: Long,
    val linear: Boolean,
    val styleName: String?,
    val hot: Boolean,
    val path: List<PositionedPoint>,
    val fontSizePx: Float,
) {
    /** Length of each path segment, for moving along the path at even speed. */
    val pathSegmentLengths: FloatArray =
        FloatArray((path.size - 1).coerceAtLeast(0)) { i ->
            val dx = path[i + 1].x - path[i].x
            val dy = path[i + 1].y - path[i].y
            kotlin.math.sqrt(dx * dx + dy * dy)
        }

    val pathTotalLength: Float = pathSegmentLengths.sum()
}

/** Where a session stood, so a new one resumes there without showing the same danmaku again. */
data class DanmakuContinuation(
    val timeMillis: Long,
    val shownIds: Set<String>,
    val resumeSnapGraceTicks: Int,
    val emptySinceRefill: Boolean,
)
