/*
 * Builds the white rewind glyph of two left-pointing triangles on the first read of the getter,
 * keeps it in the private backing field and returns that instance on later reads. Both triangles
 * are traced as a single closed outline.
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
 * Double-triangle "rewind" glyph.
 */
@Suppress("ObjectPropertyName")
private var _PlayFastBackward: ImageVector? = null

val PlayFastBackward: ImageVector
    get() {
        if (_PlayFastBackward != null) return _PlayFastBackward!!

        _PlayFastBackward = ImageVector.Builder(
            name = "PlayFastBackward",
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
                // The trace starts at the right triangle's rounded top corner and goes down its
                // side x = 15.499, then diagonally to (9.072, 9.356). It continues down the left
                // triangle's side x = 9.072, round its bottom corner, to the rounded tip and back
                // to its top corner. It then goes down x = 9.072 to 6.642 and diagonally back to
                // the start. The right triangle's point is cut off along x = 9.072, which joins
                // the two shapes.
                moveTo(14.432f, 1.185f)
                curveTo(14.611f, 1.003f, 14.880f, 0.949f, 15.113f, 1.048f)
                curveTo(15.347f, 1.146f, 15.499f, 1.378f, 15.499f, 1.635f)
                verticalLineTo(14.363f)
                curveTo(15.499f, 14.620f, 15.347f, 14.852f, 15.113f, 14.951f)
                curveTo(14.880f, 15.049f, 14.611f, 14.995f, 14.432f, 14.813f)
                lineTo(9.072f, 9.356f)
                verticalLineTo(14.363f)
                curveTo(9.072f, 14.620f, 8.898f, 14.852f, 8.631f, 14.951f)
                curveTo(8.364f, 15.049f, 8.057f, 14.995f, 7.853f, 14.813f)
                lineTo(0.709f, 8.450f)
                // Controls at x = 0.43 round the tip to about x = 0.5, between y 7.549 and 8.450.
                curveTo(0.43f, 8.201f, 0.43f, 7.798f, 0.709f, 7.549f)
                lineTo(7.853f, 1.185f)
                curveTo(8.057f, 1.003f, 8.364f, 0.949f, 8.631f, 1.048f)
                curveTo(8.898f, 1.146f, 9.072f, 1.378f, 9.072f, 1.635f)
                verticalLineTo(6.642f)
                lineTo(14.432f, 1.185f)
                close()
            }
        }.build()

        return _PlayFastBackward!!
    }
