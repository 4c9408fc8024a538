/*
 * Builds the white brightness sun on the first read of the getter, keeps it in the private backing
 * field and returns that instance on later reads. All of it is one filled path made of separate
 * closed subpaths: eight rounded rays around the centre (8, 8), a ring, and a half disc inside the
 * ring. Which regions end up filled depends on the nonzero fill rule and on the direction each
 * subpath runs, so the point order of the ring's two circles matters.
 */
package com.yy.myuko.feature.videoplayer.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Sun/brightness glyph: a ring with a half-filled core and eight short rays.
 */
@Suppress("ObjectPropertyName")
private var _PlayBrightness: ImageVector? = null

val PlayBrightness: ImageVector
    get() {
        if (_PlayBrightness != null) return _PlayBrightness!!

        _PlayBrightness = ImageVector.Builder(
            name = "PlayBrightness",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                strokeLineWidth = 0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4f,
                pathFillType = DefaultFillType
            ) {
                // Bottom ray
                moveTo(7.999f, 13.376f)
                // Each straight ray is a capsule 1.2 units wide with 0.6-unit round ends. This one
                // spans x 7.399 to 8.6 and y 13.376 to 15.6, starting about 1.28 below the ring's
                // outer edge at 12.1.
                curveTo(8.33f, 13.376f, 8.6f, 13.644f, 8.6f, 13.976f)
                verticalLineTo(15f)
                curveTo(8.6f, 15.331f, 8.33f, 15.6f, 7.999f, 15.6f)
                curveTo(7.668f, 15.599f, 7.399f, 15.331f, 7.399f, 15f)
                verticalLineTo(13.976f)
                curveTo(7.399f, 13.644f, 7.668f, 13.376f, 7.999f, 13.376f)
                close()
                // Bottom-left ray
                moveTo(3.054f, 11.974f)
                // The diagonal rays are the same capsules laid along 45° lines and given as
                // absolute points, so moving one means editing every command of its subpath.
                curveTo(3.29f, 11.742f, 3.670f, 11.746f, 3.902f, 11.982f)
                curveTo(4.134f, 12.219f, 4.131f, 12.599f, 3.895f, 12.831f)
                lineTo(3.178f, 13.533f)
                curveTo(2.941f, 13.765f, 2.561f, 13.762f, 2.329f, 13.525f)
                curveTo(2.097f, 13.289f, 2.101f, 12.909f, 2.338f, 12.677f)
                lineTo(3.054f, 11.974f)
                close()
                // Bottom-right ray
                moveTo(12.307f, 11.844f)
                curveTo(12.538f, 11.607f, 12.918f, 11.602f, 13.155f, 11.833f)
                lineTo(14.019f, 12.676f)
                curveTo(14.256f, 12.907f, 14.261f, 13.287f, 14.029f, 13.524f)
                curveTo(13.798f, 13.761f, 13.418f, 13.766f, 13.181f, 13.535f)
                lineTo(12.317f, 12.692f)
                curveTo(12.080f, 12.461f, 12.075f, 12.081f, 12.307f, 11.844f)
                close()

                // === Ring (outer circle with inner circle) ===
                moveTo(8f, 3.9f)
                // The outer circle has radius 4.1 about (8, 8) and is drawn as four quarter
                // curves: top, right, bottom, left. On screen, with y pointing down, this turns
                // clockwise.
                curveTo(10.264f, 3.9f, 12.1f, 5.736f, 12.1f, 8f)
                curveTo(12.1f, 10.264f, 10.264f, 12.1f, 8f, 12.1f)
                curveTo(5.736f, 12.1f, 3.9f, 10.264f, 3.9f, 8f)
                curveTo(3.9f, 5.736f, 5.736f, 3.9f, 8f, 3.9f)
                close()
                moveTo(8f, 5.1f)
                // The inner circle, radius 2.9, runs top, left, bottom, right, the opposite way.
                // Inside it the winding counts +1 and −1 cancel to 0, so the nonzero rule leaves
                // it empty and a ring 1.2 units thick remains; reversing either circle would fill
                // the hole.
                curveTo(6.398f, 5.1f, 5.1f, 6.398f, 5.1f, 8f)
                curveTo(5.1f, 9.602f, 6.398f, 10.9f, 8f, 10.9f)
                curveTo(9.602f, 10.9f, 10.9f, 9.602f, 10.9f, 8f)
                curveTo(10.9f, 6.398f, 9.602f, 5.1f, 8f, 5.1f)
                close()
                // Left half of the core
                moveTo(8f, 10.188f)
                // The half disc has a radius of about 2.19. It runs from the bottom point round
                // the left to the top point and is closed by the line x = 8. It lies inside the
                // empty hole, about 0.7 in from its edge, and its own winding of ±1 makes it
                // filled whichever way it runs.
                curveTo(6.792f, 10.188f, 5.813f, 9.208f, 5.813f, 8f)
                curveTo(5.813f, 6.867f, 6.897f, 5.922f, 8f, 5.81f)
                verticalLineTo(10.188f)
                close()

                // Left ray
                moveTo(2.4f, 7.57f)
                // The horizontal rays are capsules 1.2 tall: this one spans x 0.4 to 3.0 about y
                // 8.17, and the right one spans x 13.0 to 15.6 about y 7.83.
                curveTo(2.732f, 7.571f, 3.0f, 7.840f, 3.0f, 8.171f)
                curveTo(3.0f, 8.502f, 2.732f, 8.77f, 2.4f, 8.771f)
                horizontalLineTo(1.0f)
                curveTo(0.669f, 8.771f, 0.4f, 8.502f, 0.4f, 8.171f)
                curveTo(0.4f, 7.840f, 0.669f, 7.57f, 1.0f, 7.57f)
                horizontalLineTo(2.4f)
                close()
                // Right ray
                moveTo(15f, 7.229f)
                curveTo(15.331f, 7.229f, 15.6f, 7.498f, 15.6f, 7.829f)
                curveTo(15.599f, 8.160f, 15.331f, 8.429f, 15f, 8.429f)
                horizontalLineTo(13.6f)
                curveTo(13.268f, 8.429f, 13.0f, 8.160f, 13.0f, 7.829f)
                curveTo(13.0f, 7.498f, 13.268f, 7.229f, 13.6f, 7.229f)
                horizontalLineTo(15f)
                close()
                // Top-right ray
                moveTo(12.815f, 2.503f)
                curveTo(13.052f, 2.271f, 13.432f, 2.275f, 13.664f, 2.512f)
                curveTo(13.896f, 2.748f, 13.893f, 3.128f, 13.656f, 3.360f)
                lineTo(12.795f, 4.205f)
                curveTo(12.558f, 4.437f, 12.178f, 4.434f, 11.946f, 4.197f)
                curveTo(11.714f, 3.961f, 11.719f, 3.581f, 11.955f, 3.349f)
                lineTo(12.815f, 2.503f)
                close()
                // Top-left ray
                moveTo(2.686f, 2.513f)
                curveTo(2.917f, 2.276f, 3.297f, 2.271f, 3.534f, 2.502f)
                lineTo(4.253f, 3.203f)
                curveTo(4.490f, 3.435f, 4.494f, 3.815f, 4.263f, 4.052f)
                curveTo(4.031f, 4.288f, 3.652f, 4.293f, 3.415f, 4.063f)
                lineTo(2.696f, 3.361f)
                curveTo(2.459f, 3.130f, 2.454f, 2.750f, 2.686f, 2.513f)
                close()
                // Top ray
                moveTo(7.999f, 0.4f)
                // The top ray spans y 0.4 to 2.966, ending about 0.93 above the ring's top at 3.9.
                curveTo(8.330f, 0.4f, 8.6f, 0.669f, 8.6f, 1f)
                verticalLineTo(2.366f)
                curveTo(8.599f, 2.697f, 8.330f, 2.966f, 7.999f, 2.966f)
                curveTo(7.668f, 2.966f, 7.400f, 2.697f, 7.399f, 2.366f)
                verticalLineTo(1f)
                curveTo(7.399f, 0.669f, 7.668f, 0.4f, 7.999f, 0.4f)
                close()
            }
        }.build()

        return _PlayBrightness!!
    }
