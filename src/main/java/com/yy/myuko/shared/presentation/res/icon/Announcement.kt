/*
 * Provides the Announcement icon as a 16 by 16 dp vector, built on the first read of
 * AppIcons.announcement and cached in a private file-level var. One path holds two closed
 * subpaths: the outer outline and a small rounded bar inside it. Under the even-odd fill rule, the
 * area where the bar lies inside the outline is crossed twice and left unpainted, so the bar shows
 * as a hole.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val AppIcons.announcement: ImageVector
    get() {
        if (_Announcement != null) return _Announcement!!
        _Announcement = ImageVector.Builder(
            name = "Announcement",
            defaultWidth = 16.dp, defaultHeight = 16.dp,
            viewportWidth = 16f, viewportHeight = 16f
        ).apply {
            // With the default nonzero rule instead of EvenOdd, whether the inner bar stays a hole
            // would depend on the winding direction of its subpath.
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.EvenOdd
            ) {
                // Outer subpath: spans x 0 to 16 and y 0 to 16, with a stem between x 4.06 and
                // 11.34 hanging below y 12.83.
                moveTo(13.6037f, 0.9697f)
                lineTo(15.9837f, 12.5411f)
                curveTo(16.0252f, 12.7111f, 15.9867f, 12.8883f, 15.8767f, 13.0337f)
                curveTo(15.7667f, 13.1791f, 15.5943f, 13.2806f, 15.3975f, 13.316f)
                curveTo(15.3525f, 13.3203f, 15.3071f, 13.3203f, 15.2622f, 13.316f)
                curveTo(14.9223f, 13.3129f, 14.6278f, 13.1118f, 14.5457f, 12.8268f)
                horizontalLineTo(11.3389f)
                verticalLineTo(15.1039f)
                curveTo(11.3402f, 15.3404f, 11.2328f, 15.5677f, 11.0401f, 15.7357f)
                curveTo(10.8475f, 15.9038f, 10.5855f, 15.9989f, 10.3117f, 16.0f)
                horizontalLineTo(5.0857f)
                curveTo(4.812f, 15.9989f, 4.55f, 15.9038f, 4.3573f, 15.7357f)
                curveTo(4.1647f, 15.5677f, 4.0572f, 15.3404f, 4.0586f, 15.1039f)
                verticalLineTo(12.8268f)
                horizontalLineTo(1.5533f)
                curveTo(0.6996f, 12.8221f, 0.0082f, 12.2267f, 0.0f, 11.4892f)
                verticalLineTo(5.5022f)
                curveTo(0.0017f, 4.946f, 0.4003f, 4.4484f, 1.0021f, 4.2511f)
                lineTo(12.0254f, 0.7879f)
                verticalLineTo(0.6926f)
                curveTo(11.9955f, 0.361f, 12.2586f, 0.0629f, 12.6366f, 0.0f)
                horizontalLineTo(12.7719f)
                curveTo(13.1354f, 0.0015f, 13.4455f, 0.2275f, 13.5085f, 0.5368f)
                curveTo(13.5386f, 0.6623f, 13.5736f, 0.8139f, 13.6037f, 0.9697f)
                close()
                // Inner subpath: a bar about 1.5 wide (x 2.956 to 4.459) and 3.5 tall (y about
                // 7.02 to 10.60), lying wholly inside the outer body.
                moveTo(3.7076f, 10.5974f)
                curveTo(4.1227f, 10.5974f, 4.4592f, 10.3067f, 4.4592f, 9.9481f)
                verticalLineTo(7.6451f)
                curveTo(4.4592f, 7.4131f, 4.316f, 7.1987f, 4.0834f, 7.0827f)
                curveTo(3.8509f, 6.9667f, 3.5644f, 6.9667f, 3.3319f, 7.0827f)
                curveTo(3.0993f, 7.1987f, 2.956f, 7.4131f, 2.956f, 7.6451f)
                verticalLineTo(9.9481f)
                curveTo(2.956f, 10.3067f, 3.2925f, 10.5974f, 3.7076f, 10.5974f)
                close()
            }
        }.build()
        // Non-null here because the assignment above has just run.
        return _Announcement!!
    }

@Suppress("ObjectPropertyName")
private var _Announcement: ImageVector? = null
