/*
 * Exposes a fixed white smiley icon as an extension property. The getter builds the ImageVector on
 * the first read and keeps it in a file-private variable. Three paths draw a ring, two dot eyes
 * and a stroked curve.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

private var cachedPlayDanmakuEmote: ImageVector? = null

val AppIcons.PlayDanmakuEmote: ImageVector
    get() {
        val cached = cachedPlayDanmakuEmote
        // After the first build, each later read returns this same instance without rebuilding.
        if (cached != null) return cached

        val built = ImageVector.Builder(
            name = "PlayDanmakuEmote",
            defaultWidth = 22.dp,
            defaultHeight = 22.dp,
            viewportWidth = 22f,
            viewportHeight = 22f,
        ).apply {
            val white = Color.White

            // Outer ring
            path(fill = SolidColor(white), pathFillType = PathFillType.EvenOdd) {
                // Half-circle arcs of radius 9.762 and 8.113 around 11, 11 form two circles.
                // EvenOdd turns the inner one into a hole, leaving a ring about 1.65 wide.
                moveTo(11f, 1.238f)
                arcTo(9.762f, 9.762f, 0f, isMoreThanHalf = true, isPositiveArc = true, 11f, 20.762f)
                arcTo(9.762f, 9.762f, 0f, isMoreThanHalf = true, isPositiveArc = true, 11f, 1.238f)
                close()
                moveTo(11f, 2.887f)
                arcTo(8.113f, 8.113f, 0f, isMoreThanHalf = true, isPositiveArc = false, 11f, 19.113f)
                arcTo(8.113f, 8.113f, 0f, isMoreThanHalf = true, isPositiveArc = false, 11f, 2.887f)
                close()
            }

            // Eyes
            path(fill = SolidColor(white)) {
                // Each eye is a circle of radius 1.1 built from two half arcs, centred at 8, 8.7
                // and at 14, 8.7.
                moveTo(8f, 7.6f)
                arcTo(1.1f, 1.1f, 0f, isMoreThanHalf = true, isPositiveArc = true, 8f, 9.8f)
                arcTo(1.1f, 1.1f, 0f, isMoreThanHalf = true, isPositiveArc = true, 8f, 7.6f)
                close()
                moveTo(14f, 7.6f)
                arcTo(1.1f, 1.1f, 0f, isMoreThanHalf = true, isPositiveArc = true, 14f, 9.8f)
                arcTo(1.1f, 1.1f, 0f, isMoreThanHalf = true, isPositiveArc = true, 14f, 7.6f)
                close()
            }

            // Smile
            path(
                stroke = SolidColor(white),
                strokeLineWidth = 1.65f,
                strokeLineCap = StrokeCap.Round,
            ) {
                moveTo(7.4f, 12.6f)
                // The curve's lowest point is y 14.6, halfway between the endpoints' 12.6 and the
                // control point's 16.6.
                quadTo(11f, 16.6f, 14.6f, 12.6f)
            }
        }.build()

        cachedPlayDanmakuEmote = built
        return built
    }
