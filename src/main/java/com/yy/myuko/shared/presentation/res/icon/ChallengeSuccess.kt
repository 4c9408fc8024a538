/*
 * Builds a ring with a check mark inside as a 16-unit Compose vector image, once on the first read
 * of ChallengeSuccess, and returns the cached instance afterwards. All three shapes share one
 * path, so the fill rule, not the drawing order, decides which areas are painted.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Null until the first read; afterwards every read returns this same instance.
 */
private var _ChallengeSuccess: ImageVector? = null

val AppIcons.ChallengeSuccess: ImageVector
    get() {
        if (_ChallengeSuccess != null) {
            return _ChallengeSuccess!!
        }
        _ChallengeSuccess = ImageVector.Builder(
            name = "ChallengeSuccess",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF00D5FF)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                // Outer circle centred at (7.6, 7.6) with radius 7.6, drawn as eight cubic
                // segments through the axis and diagonal points. For example, (12.974, 2.226) lies
                // 7.6 out along 45 degrees. It winds clockwise in screen coordinates.
                moveTo(7.6f, 0.0f)
                curveTo(9.698f, 0.0f, 11.599f, 0.851f, 12.974f, 2.226f)
                curveTo(14.348f, 3.600f, 15.199f, 5.501f, 15.199f, 7.600f)
                curveTo(15.199f, 9.698f, 14.348f, 11.599f, 12.974f, 12.974f)
                curveTo(11.599f, 14.348f, 9.698f, 15.199f, 7.600f, 15.199f)
                curveTo(5.501f, 15.199f, 3.600f, 14.348f, 2.226f, 12.974f)
                curveTo(0.851f, 11.599f, 0.0f, 9.698f, 0.0f, 7.600f)
                curveTo(0.0f, 5.501f, 0.851f, 3.600f, 2.226f, 2.226f)
                curveTo(3.600f, 0.851f, 5.501f, 0.0f, 7.600f, 0.0f)
                close()
                // Inner circle of radius about 6.4 (7.6 − 1.199) winds the opposite way. Under the
                // default non-zero rule the two circles cancel inside it, so only a band about 1.2
                // wide is filled.
                moveTo(7.6f, 1.199f)
                curveTo(5.832f, 1.199f, 4.233f, 1.915f, 3.074f, 3.074f)
                curveTo(1.915f, 4.233f, 1.199f, 5.832f, 1.199f, 7.600f)
                curveTo(1.199f, 9.367f, 1.915f, 10.966f, 3.074f, 12.125f)
                curveTo(4.233f, 13.284f, 5.832f, 14.0f, 7.600f, 14.0f)
                curveTo(9.367f, 14.0f, 10.966f, 13.284f, 12.125f, 12.125f)
                curveTo(13.284f, 10.966f, 14.0f, 9.367f, 14.0f, 7.600f)
                curveTo(14.0f, 5.832f, 13.284f, 4.233f, 12.125f, 3.074f)
                curveTo(10.966f, 1.915f, 9.367f, 1.199f, 7.6f, 1.199f)
                close()
                // Check mark inside the hole: a long stroke from about (11.1, 5.5) runs down-left
                // to a rounded corner near (6.9, 10.3), and a short stroke goes back up to about
                // (4.8, 7.6). It lies where the winding count is zero, so it fills.
                moveTo(10.677f, 5.076f)
                curveTo(10.911f, 4.842f, 11.291f, 4.842f, 11.525f, 5.076f)
                curveTo(11.759f, 5.310f, 11.759f, 5.690f, 11.525f, 5.924f)
                lineTo(7.325f, 10.124f)
                curveTo(7.091f, 10.358f, 6.711f, 10.358f, 6.477f, 10.124f)
                lineTo(4.377f, 8.024f)
                curveTo(4.143f, 7.790f, 4.143f, 7.410f, 4.377f, 7.176f)
                curveTo(4.611f, 6.942f, 4.990f, 6.942f, 5.225f, 7.176f)
                lineTo(6.900f, 8.851f)
                lineTo(10.677f, 5.076f)
                close()
            }
        }.build()
        return _ChallengeSuccess!!
    }
