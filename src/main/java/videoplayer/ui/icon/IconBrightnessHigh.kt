/*
 * Supplies a 16 by 16 sun icon filled in solid white: a hollow ring around (8, 8) with eight
 * rounded rays. The public property's getter builds the ImageVector the first time it is read and
 * stores it in the private nullable field at the end of the file. Every later read returns that
 * same instance. All shapes are closed contours of one filled path, and no stroke is drawn.
 */
package videoplayer.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val PlayBrightnessHigh: ImageVector
    get() {
        // A non-null field means the vector is already built, so the whole path is not rebuilt on
        // every read.
        if (_IconBrightnessHigh != null) {
            return _IconBrightnessHigh!!
        }
        // Viewport and default size are both 16, so one path unit is one dp at the default size;
        // at 24dp, for example, Compose scales every coordinate by 1.5.
        _IconBrightnessHigh = Builder(name = "PlayBrightnessHigh", defaultWidth = 16.0.dp,
                defaultHeight = 16.0.dp, viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            // Each visible edge comes from a filled contour, since the stroke width is zero.
            // DefaultFillType is nonzero winding, which is what lets the ring below have a hole.
            path(fill = SolidColor(Color.White), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
                    strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
                // Bottom ray: a bar 1.2 wide from y 13.376 to 15.6, centred on x 8. Its ends are
                // rounded by curves of radius 0.6 (8.6 minus 8.0), and the other rays use the same
                // shape.
                moveTo(8.0f, 13.376f)
                curveTo(8.331f, 13.376f, 8.6f, 13.644f, 8.6f, 13.976f)
                verticalLineTo(15.0f)
                curveTo(8.6f, 15.331f, 8.331f, 15.6f, 8.0f, 15.6f)
                curveTo(7.669f, 15.6f, 7.4f, 15.331f, 7.4f, 15.0f)
                verticalLineTo(13.976f)
                curveTo(7.4f, 13.644f, 7.669f, 13.376f, 8.0f, 13.376f)
                close()
                moveTo(3.273f, 11.877f)
                curveTo(3.507f, 11.642f, 3.887f, 11.641f, 4.122f, 11.874f)
                curveTo(4.357f, 12.108f, 4.358f, 12.488f, 4.124f, 12.723f)
                lineTo(3.426f, 13.426f)
                curveTo(3.192f, 13.661f, 2.812f, 13.662f, 2.577f, 13.429f)
                curveTo(2.342f, 13.195f, 2.341f, 12.815f, 2.574f, 12.58f)
                lineTo(3.273f, 11.877f)
                close()
                moveTo(11.736f, 11.736f)
                curveTo(11.971f, 11.502f, 12.35f, 11.502f, 12.584f, 11.736f)
                lineTo(13.427f, 12.578f)
                curveTo(13.661f, 12.812f, 13.661f, 13.192f, 13.427f, 13.427f)
                curveTo(13.192f, 13.661f, 12.812f, 13.661f, 12.578f, 13.427f)
                lineTo(11.736f, 12.584f)
                curveTo(11.502f, 12.35f, 11.502f, 11.971f, 11.736f, 11.736f)
                close()
                // Outer circle of the ring, radius 4.6 about (8, 8), traced top, right, bottom,
                // left; because y grows downward, that is clockwise on screen.
                moveTo(8.0f, 3.4f)
                curveTo(10.54f, 3.4f, 12.6f, 5.459f, 12.6f, 8.0f)
                curveTo(12.6f, 10.54f, 10.54f, 12.6f, 8.0f, 12.6f)
                curveTo(5.459f, 12.6f, 3.4f, 10.54f, 3.4f, 8.0f)
                curveTo(3.4f, 5.459f, 5.459f, 3.4f, 8.0f, 3.4f)
                close()
                // Inner circle, radius 3.4, traced top, left, bottom, right, which is the opposite
                // direction. Under nonzero winding the two directions cancel inside it, leaving a
                // ring 1.2 wide; tracing this contour the other way would fill the disc solid.
                moveTo(8.0f, 4.6f)
                curveTo(6.122f, 4.6f, 4.6f, 6.122f, 4.6f, 8.0f)
                curveTo(4.6f, 9.878f, 6.122f, 11.4f, 8.0f, 11.4f)
                curveTo(9.878f, 11.4f, 11.4f, 9.878f, 11.4f, 8.0f)
                curveTo(11.4f, 6.122f, 9.878f, 4.6f, 8.0f, 4.6f)
                close()
                // Left ray, from x 0.4 to 2.966, which ends 0.434 short of the ring's outer edge
                // at 3.4. The right ray after it ends at 13.03, 0.43 past the edge at 12.6.
                moveTo(2.366f, 7.4f)
                curveTo(2.697f, 7.401f, 2.966f, 7.669f, 2.966f, 8.0f)
                curveTo(2.966f, 8.331f, 2.697f, 8.599f, 2.366f, 8.6f)
                horizontalLineTo(1.0f)
                curveTo(0.669f, 8.6f, 0.4f, 8.331f, 0.4f, 8.0f)
                curveTo(0.4f, 7.669f, 0.669f, 7.4f, 1.0f, 7.4f)
                horizontalLineTo(2.366f)
                close()
                moveTo(14.996f, 7.4f)
                curveTo(15.327f, 7.401f, 15.596f, 7.669f, 15.596f, 8.0f)
                curveTo(15.596f, 8.331f, 15.327f, 8.599f, 14.996f, 8.6f)
                horizontalLineTo(13.63f)
                curveTo(13.299f, 8.6f, 13.03f, 8.331f, 13.03f, 8.0f)
                curveTo(13.03f, 7.669f, 13.299f, 7.4f, 13.63f, 7.4f)
                horizontalLineTo(14.996f)
                close()
                moveTo(2.576f, 2.576f)
                curveTo(2.81f, 2.342f, 3.19f, 2.342f, 3.424f, 2.576f)
                lineTo(4.125f, 3.276f)
                curveTo(4.359f, 3.511f, 4.359f, 3.891f, 4.125f, 4.125f)
                curveTo(3.891f, 4.359f, 3.511f, 4.359f, 3.276f, 4.125f)
                lineTo(2.576f, 3.424f)
                curveTo(2.342f, 3.19f, 2.342f, 2.81f, 2.576f, 2.576f)
                close()
                moveTo(12.575f, 2.576f)
                curveTo(12.809f, 2.342f, 13.189f, 2.342f, 13.424f, 2.576f)
                curveTo(13.658f, 2.81f, 13.658f, 3.19f, 13.424f, 3.424f)
                lineTo(12.724f, 4.124f)
                curveTo(12.489f, 4.358f, 12.11f, 4.358f, 11.876f, 4.124f)
                curveTo(11.642f, 3.89f, 11.642f, 3.51f, 11.876f, 3.275f)
                lineTo(12.575f, 2.576f)
                close()
                moveTo(8.0f, 0.4f)
                curveTo(8.331f, 0.4f, 8.6f, 0.669f, 8.6f, 1.0f)
                verticalLineTo(2.366f)
                curveTo(8.599f, 2.697f, 8.331f, 2.966f, 8.0f, 2.966f)
                curveTo(7.669f, 2.966f, 7.401f, 2.697f, 7.4f, 2.366f)
                verticalLineTo(1.0f)
                curveTo(7.4f, 0.669f, 7.669f, 0.4f, 8.0f, 0.4f)
                close()
            }
        }
                .build()
        // The assignment above has just set the field, so the non-null assertion holds.
        return _IconBrightnessHigh!!
    }

/**
 * Holds the built icon; it is null until the first read, and only the getter above assigns it.
 */
private var _IconBrightnessHigh: ImageVector? = null
