/*
 * Lazily builds a 20 by 20 dp white icon the first time AppIcons.PlayCast is read, stores it in
 * _playCast, and hands back that same instance on every later read. One path carries four closed
 * subpaths, each a filled outline about 1.5 units thick: a stand, a frame whose bottom edge has a
 * gap above the stand, a T shape and a V shape inside the frame. None of these regions overlap, so
 * the non-zero fill type fills each of them fully.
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

val AppIcons.PlayCast: ImageVector
    get() {
        // When a vector is already stored it is returned at once, so only the first read reaches
        // the builder below.
        if (_playCast != null) {
            return _playCast!!
        }
        _playCast = ImageVector.Builder(
            name = "PlayCast",
            defaultWidth = 20.0.dp,
            defaultHeight = 20.0.dp,
            viewportWidth = 20.0f,
            viewportHeight = 20.0f,
        ).apply {
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType,
            ) {
                // Stand: an inverted V with its apex near (10, 15.5), arms reaching down to about
                // y 19.4 near x 5.6 and 14.4, and an inner vertex at (10, 17.151). At y 17 the
                // left arm starts near x 7.5, well clear of the frame stub that ends at x 5.5.
                moveTo(9.584f, 15.626f)
                curveTo(9.836f, 15.458f, 10.164f, 15.458f, 10.416f, 15.626f)
                lineTo(14.166f, 18.126f)
                curveTo(14.511f, 18.356f, 14.604f, 18.822f, 14.374f, 19.166f)
                curveTo(14.144f, 19.511f, 13.678f, 19.604f, 13.334f, 19.374f)
                lineTo(10.0f, 17.151f)
                lineTo(6.666f, 19.374f)
                curveTo(6.322f, 19.604f, 5.856f, 19.511f, 5.626f, 19.166f)
                curveTo(5.397f, 18.822f, 5.489f, 18.356f, 5.834f, 18.126f)
                lineTo(9.584f, 15.626f)
                close()
                // Frame: traced as one continuous outline with the outer top at y 0.5 and the
                // inner top at y 2, giving sides 1.5 wide. Its bottom edge exists only from x 0.5
                // to 5.5 and from 14.5 to 19.5, which leaves the opening the stand sits under.
                moveTo(17.875f, 0.5f)
                curveTo(18.885f, 0.5f, 19.5f, 1.421f, 19.5f, 2.284f)
                verticalLineTo(16.25f)
                curveTo(19.5f, 16.664f, 19.164f, 17.0f, 18.75f, 17.0f)
                horizontalLineTo(15.25f)
                curveTo(14.836f, 17.0f, 14.5f, 16.664f, 14.5f, 16.25f)
                curveTo(14.5f, 15.836f, 14.836f, 15.5f, 15.25f, 15.5f)
                horizontalLineTo(18.0f)
                verticalLineTo(2.284f)
                curveTo(18.0f, 2.168f, 17.96f, 2.083f, 17.921f, 2.037f)
                curveTo(17.903f, 2.016f, 17.888f, 2.006f, 17.881f, 2.002f)
                curveTo(17.878f, 2.0f, 17.875f, 2.0f, 17.875f, 2.0f)
                horizontalLineTo(2.125f)
                curveTo(2.125f, 2.0f, 2.123f, 2.0f, 2.119f, 2.002f)
                curveTo(2.112f, 2.006f, 2.097f, 2.016f, 2.079f, 2.037f)
                curveTo(2.04f, 2.083f, 2.0f, 2.168f, 2.0f, 2.284f)
                verticalLineTo(15.5f)
                horizontalLineTo(4.75f)
                curveTo(5.164f, 15.5f, 5.5f, 15.836f, 5.5f, 16.25f)
                curveTo(5.5f, 16.664f, 5.164f, 17.0f, 4.75f, 17.0f)
                horizontalLineTo(1.25f)
                curveTo(0.836f, 17.0f, 0.5f, 16.664f, 0.5f, 16.25f)
                verticalLineTo(2.284f)
                curveTo(0.501f, 1.421f, 1.115f, 0.5f, 2.125f, 0.5f)
                horizontalLineTo(17.875f)
                close()
                // T shape: a bar from x 3.78 to 9.66 at y 6 to 7.5, and a 1.5-wide stem from x
                // 5.97 to 7.47 reaching down to y 12.5.
                moveTo(8.906f, 6.0f)
                curveTo(9.32f, 6.0f, 9.656f, 6.336f, 9.656f, 6.75f)
                curveTo(9.656f, 7.164f, 9.32f, 7.5f, 8.906f, 7.5f)
                horizontalLineTo(7.468f)
                verticalLineTo(11.75f)
                curveTo(7.468f, 12.165f, 7.133f, 12.5f, 6.719f, 12.5f)
                curveTo(6.305f, 12.5f, 5.969f, 12.165f, 5.969f, 11.75f)
                verticalLineTo(7.5f)
                horizontalLineTo(4.531f)
                curveTo(4.117f, 7.5f, 3.782f, 7.164f, 3.782f, 6.75f)
                curveTo(3.782f, 6.336f, 4.117f, 6.0f, 4.531f, 6.0f)
                horizontalLineTo(8.906f)
                close()
                // V shape: two arms starting near (11, 6.2) and (15.5, 6.2) meet at the rounded
                // bottom point (13.28, 12.5). The inner vertex (13.281, 9.879) sits 2.62 above
                // that point and sets the arm thickness.
                moveTo(14.781f, 6.45f)
                curveTo(14.948f, 6.071f, 15.39f, 5.897f, 15.769f, 6.063f)
                curveTo(16.148f, 6.229f, 16.322f, 6.671f, 16.156f, 7.051f)
                lineTo(13.969f, 12.051f)
                curveTo(13.849f, 12.324f, 13.579f, 12.5f, 13.281f, 12.5f)
                curveTo(12.983f, 12.5f, 12.713f, 12.324f, 12.594f, 12.051f)
                lineTo(10.406f, 7.051f)
                curveTo(10.241f, 6.671f, 10.414f, 6.229f, 10.793f, 6.063f)
                curveTo(11.173f, 5.897f, 11.615f, 6.071f, 11.781f, 6.45f)
                lineTo(13.281f, 9.879f)
                lineTo(14.781f, 6.45f)
                close()
            }
        }.build()
        return _playCast!!
    }

/**
 * Stays null until the first read builds the icon, and holds the built vector after that.
 */
private var _playCast: ImageVector? = null
