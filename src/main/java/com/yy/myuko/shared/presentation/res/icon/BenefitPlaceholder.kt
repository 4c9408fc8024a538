/*
 * Provides a 24 by 24 placeholder image: a dark rounded square with a small circle and a
 * two-peaked polygon cut out of it. The getter builds the ImageVector on the first read and stores
 * it in the private backing field. Every later read returns that same instance.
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

val AppIcons.BenefitPlaceholder: ImageVector
    get() {
        // The backing field is a mutable top-level var, so Kotlin cannot smart-cast it after the
        // null check, and the !! is needed.
        if (_benefitPlaceholder != null) {
            return _benefitPlaceholder!!
        }
        _benefitPlaceholder = ImageVector.Builder(
            name = "BenefitPlaceholder",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            // EvenOdd fills only the regions enclosed by an odd number of subpaths. The circle and
            // the polygon both lie inside the square, so they become holes whatever their winding
            // direction.
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.EvenOdd
            ) {
                // A square from 2.5 to 21.5 with a corner radius of 3.5. The control offsets of
                // 1.933 equal 3.5 times about 0.5523, the usual cubic approximation of a quarter
                // circle.
                moveTo(6f, 2.5f)
                lineTo(18f, 2.5f)
                curveTo(19.933f, 2.5f, 21.5f, 4.067f, 21.5f, 6f)
                lineTo(21.5f, 18f)
                curveTo(21.5f, 19.933f, 19.933f, 21.5f, 18f, 21.5f)
                lineTo(6f, 21.5f)
                curveTo(4.067f, 21.5f, 2.5f, 19.933f, 2.5f, 18f)
                lineTo(2.5f, 6f)
                curveTo(2.5f, 4.067f, 4.067f, 2.5f, 6f, 2.5f)
                close()
                // A circle centered at (8.5, 8.5) with radius 2. Its control coordinate of 9.605
                // is 8.5 plus 2 times about 0.5523.
                moveTo(8.5f, 6.5f)
                curveTo(9.605f, 6.5f, 10.5f, 7.395f, 10.5f, 8.5f)
                curveTo(10.5f, 9.605f, 9.605f, 10.5f, 8.5f, 10.5f)
                curveTo(7.395f, 10.5f, 6.5f, 9.605f, 6.5f, 8.5f)
                curveTo(6.5f, 7.395f, 7.395f, 6.5f, 8.5f, 6.5f)
                close()
                // A polygon with two peaks whose base runs along y = 18.2 from x = 5 to x = 19.
                moveTo(9.8f, 12.2f)
                lineTo(13.2f, 16.4f)
                lineTo(15.4f, 13.9f)
                lineTo(19f, 18.2f)
                lineTo(5f, 18.2f)
                close()
            }
        }.build()
        return _benefitPlaceholder!!
    }

/**
 * Holds the built image; it is null until BenefitPlaceholder is first read.
 */
private var _benefitPlaceholder: ImageVector? = null
