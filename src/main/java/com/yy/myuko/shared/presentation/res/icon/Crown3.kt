/*
 * Supplies a 16 by 16 icon as a Compose ImageVector through an extension property on AppIcons. The
 * first read builds the vector and stores it in the file-private _Crown3 field, and later reads
 * return that instance. A single filled path draws a solid shape with three upper points. A
 * V-shaped band is cut out of its middle.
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

public val AppIcons.crown3: ImageVector
    get() {
        // Once the field is set, every read returns it without building again.
        if (_Crown3 != null) { return _Crown3!! }
        _Crown3 = ImageVector.Builder(
            name = "Crown3",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            // There is one path with NonZero filling. Its second subpath is traced opposite to the
            // first, so it is cut out of the solid shape rather than painted on it.
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                // The outer shape starts at the right point (15.0995, 2.7907) and crosses the top
                // leftward through the centre point at y 0.5. It then runs down the left side and
                // right along the bottom at y 15.5, which is counterclockwise on screen.
                moveTo(15.0995f, 2.7907f)
                curveTo(14.9702f, 2.7907f, 14.8436f, 2.8285f, 14.7345f, 2.8998f)
                lineTo(11.6879f, 4.8913f)
                lineTo(8.5345f, 0.7669f)
                curveTo(8.471f, 0.6837f, 8.3898f, 0.6165f, 8.2972f, 0.5703f)
                curveTo(8.2046f, 0.524f, 8.103f, 0.5f, 8.0f, 0.5f)
                curveTo(7.897f, 0.5f, 7.7954f, 0.524f, 7.7028f, 0.5703f)
                curveTo(7.6101f, 0.6165f, 7.529f, 0.6837f, 7.4654f, 0.7669f)
                lineTo(4.312f, 4.8913f)
                lineTo(1.2654f, 2.8998f)
                curveTo(1.1563f, 2.8285f, 1.0297f, 2.7907f, 0.9004f, 2.7907f)
                curveTo(0.4039f, 2.7907f, 0.0f, 3.1986f, 0.0f, 3.7001f)
                curveTo(0.0f, 3.7401f, 0.0033f, 3.7799f, 0.01f, 3.8193f)
                lineTo(1.844f, 14.6716f)
                curveTo(1.8847f, 15.1353f, 2.2714f, 15.5f, 2.7408f, 15.5f)
                horizontalLineTo(13.2592f)
                curveTo(13.7286f, 15.5f, 14.1153f, 15.1353f, 14.1561f, 14.6716f)
                lineTo(15.99f, 3.8193f)
                curveTo(15.9967f, 3.7799f, 16.0f, 3.74f, 16.0f, 3.7001f)
                curveTo(16.0f, 3.1986f, 15.596f, 2.7907f, 15.0995f, 2.7907f)
                close()
                // The V-shaped band starts at (10.5589, 8.8215) and runs down to a lower tip at y
                // 12.404. It returns through an inner tip at (8, 10.3926), so the band is about 2
                // units deep at the centre.
                moveTo(10.5589f, 8.8215f)
                lineTo(8.578f, 12.076f)
                curveTo(8.4491f, 12.2877f, 8.2276f, 12.404f, 8.001f, 12.404f)
                // Two segments about 0.001 long carry the lower tip across x 8 and add no visible
                // width.
                lineTo(8.0f, 12.404f)
                lineTo(7.9989f, 12.404f)
                curveTo(7.7723f, 12.404f, 7.5509f, 12.2877f, 7.422f, 12.076f)
                lineTo(5.441f, 8.8215f)
                curveTo(5.2421f, 8.4947f, 5.3389f, 8.0643f, 5.6572f, 7.8602f)
                curveTo(5.9755f, 7.656f, 6.3948f, 7.7554f, 6.5937f, 8.0821f)
                lineTo(8.0f, 10.3926f)
                lineTo(9.4063f, 8.0821f)
                curveTo(9.6052f, 7.7553f, 10.0244f, 7.656f, 10.3427f, 7.8602f)
                curveTo(10.661f, 8.0643f, 10.7578f, 8.4947f, 10.5589f, 8.8215f)
                close()
            }
        }.build()

        // The assertion holds because _Crown3 was assigned just above.
        return _Crown3!!
    }

@Suppress("ObjectPropertyName")
private var _Crown3: ImageVector? = null
