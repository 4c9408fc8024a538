/*
 * Builds two decorative vector images for a membership banner from filled paths whose brushes come
 * from decoGradient. MemberBannerRibbon takes a caller-chosen color list and two opacities.
 * MemberBannerVDeco takes its colors from a MemberColors instance and stacks four translucent
 * quadrilaterals outlined in colors.labelBg. decoGradient picks the brush by color count, so the
 * ribbon can end up transparent, solid or graded, while each VDeco shape always gets a two-color
 * linear gradient.
 */
package com.yy.myuko.shared.presentation.res.icon.dynamic.vip

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import com.yy.myuko.shared.presentation.membership.theme.MemberColors
import com.yy.myuko.shared.presentation.res.icon.AppIcons

/**
 * stops may hold any number of colors. alphaLeft multiplies the fill opacity of the first, wide
 * slanted shape, and alphaRight that of the second, narrow shape at x 0 to 34.8.
 */
public fun AppIcons.MemberBannerRibbon(
    stops: List<Color>,
    alphaLeft: Float,
    alphaRight: Float,
): ImageVector {
    return ImageVector.Builder(
        name = "MemberBannerRibbon", defaultWidth = 122.dp, defaultHeight = 108.dp,
        viewportWidth = 122f, viewportHeight = 107.998f,
    ).apply {
        // The gradient runs horizontally at mid-height, since 53.999 is half of 107.998. It goes
        // from x 2.801 to the right edge at 122, so colors change across the slant.
        path(
            fill = decoGradient(
                stops,
                Offset(2.801f, 53.999f),
                Offset(122f, 53.999f)
            ), stroke = null, strokeLineWidth = 0f, strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f, pathFillType = DefaultFillType, fillAlpha = alphaLeft,
        ) {
            // The band has rounded ends: the bottom spans x 5.43 to 35.053 and the top 89.748 to
            // 119.371, each about 29.6 wide. The ends are joined by parallel lines rising to the
            // right.
            moveTo(35.053f, 107.998f)
            horizontalLineTo(5.43f)
            curveTo(3.235f, 107.998f, 2.01f, 105.469f, 3.373f, 103.751f)
            lineTo(83.327f, 3.097f)
            curveTo(84.094f, 2.131f, 85.07f, 1.351f, 86.182f, 0.815f)
            curveTo(87.294f, 0.278f, 88.513f, 0f, 89.748f, 0f)
            horizontalLineTo(119.371f)
            curveTo(121.566f, 0f, 122.791f, 2.529f, 121.428f, 4.247f)
            lineTo(41.472f, 104.901f)
            curveTo(40.705f, 105.867f, 39.729f, 106.647f, 38.617f, 107.183f)
            curveTo(37.505f, 107.72f, 36.286f, 107.998f, 35.051f, 107.998f)
            horizontalLineTo(35.053f)
            close()
        }
        // This gradient spans only this shape's own width, 0 to 34.819, so every stop shows within
        // it.
        path(
            fill = decoGradient(
                stops,
                Offset(0f, 45.929f),
                Offset(34.819f, 45.929f)
            ), stroke = null, strokeLineWidth = 0f, strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f, pathFillType = DefaultFillType, fillAlpha = alphaRight,
        ) {
            // The strip runs down the left edge, and a diagonal from (4.682, 90.862) up to
            // (33.047, 55.155) cuts off its lower end.
            moveTo(34.817f, 50.076f)
            verticalLineTo(3.557f)
            curveTo(34.817f, 1.593f, 33.221f, 0f, 31.252f, 0f)
            horizontalLineTo(3.565f)
            curveTo(1.596f, 0f, 0f, 1.593f, 0f, 3.557f)
            verticalLineTo(89.234f)
            curveTo(0f, 91.716f, 3.137f, 92.805f, 4.682f, 90.862f)
            lineTo(33.047f, 55.155f)
            curveTo(34.195f, 53.71f, 34.819f, 51.92f, 34.819f, 50.076f)
            horizontalLineTo(34.817f)
            close()
        }
    }.build()
}

/**
 * Every call rebuilds the image from the current colors. The first shape grades from page to
 * textButtonSecondary; the other three use the reverse order.
 */
public fun AppIcons.MemberBannerVDeco(colors: MemberColors): ImageVector {
    return ImageVector.Builder(
        name = "MemberBannerVDeco", defaultWidth = 130.dp, defaultHeight = 103.dp,
        viewportWidth = 129.89f, viewportHeight = 103.202f,
    ).apply {
        // The shape drawn first is the most visible: fill and stroke alpha 0.2 with a 1-unit
        // stroke, against 0.1 and 0.5 for the rest.
        path(
            fill = decoGradient(
                listOf(colors.page, colors.textButtonSecondary),
                Offset(7.972f, 60.341f), Offset(49.336f, 64.56f),
            ),
            stroke = SolidColor(colors.labelBg), strokeLineWidth = 1f, strokeAlpha = 0.2f,
            fillAlpha = 0.2f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(0f, 15.127f)
            lineTo(45.301f, 7.139f)
            lineTo(59.54f, 87.893f)
            lineTo(14.239f, 95.881f)
            close()
        }
        path(
            fill = decoGradient(
                listOf(colors.textButtonSecondary, colors.page),
                Offset(63.372f, 37.739f), Offset(106.896f, 39.457f),
            ),
            stroke = SolidColor(colors.labelBg), strokeLineWidth = 0.5f, strokeAlpha = 0.1f,
            fillAlpha = 0.1f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            // This and the next two quadrilaterals are near copies, each shifted right by about 3
            // to 4 units (right corners at x 121.859, 124.862, 126.867), which layers their edges
            // at one tenth opacity.
            moveTo(121.859f, 15.354f)
            lineTo(94.023f, 101.459f)
            lineTo(47.32f, 87f)
            lineTo(77.146f, 0.899f)
            close()
        }
        path(
            fill = decoGradient(
                listOf(colors.textButtonSecondary, colors.page),
                Offset(66.379f, 38.294f), Offset(110.687f, 39.821f),
            ),
            stroke = SolidColor(colors.labelBg), strokeLineWidth = 0.5f, strokeAlpha = 0.1f,
            fillAlpha = 0.1f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(124.862f, 15.908f)
            lineTo(98.02f, 102.011f)
            lineTo(50.321f, 87.551f)
            lineTo(80.146f, 1.452f)
            close()
        }
        path(
            fill = decoGradient(
                listOf(colors.textButtonSecondary, colors.page),
                Offset(70.272f, 38.627f), Offset(114.559f, 40.074f),
            ),
            stroke = SolidColor(colors.labelBg), strokeLineWidth = 0.5f, strokeAlpha = 0.1f,
            fillAlpha = 0.1f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(126.867f, 15.91f)
            lineTo(102.015f, 102.01f)
            lineTo(54.316f, 87.55f)
            lineTo(82.15f, 1.453f)
            close()
        }
    }.build()
}

// Empty stops give a transparent fill, a single stop a solid one.
private fun decoGradient(
    stops: List<Color>,
    start: Offset,
    end: Offset
): Brush = when (stops.size) {
    // Only lists of two or more colors reach linearGradient. In the other two cases, start and end
    // are ignored.
    0 -> SolidColor(Color.Transparent)
    1 -> SolidColor(stops.first())
    else -> Brush.linearGradient(colors = stops, start = start, end = end)
}
