/*
 * Builds a 12 by 12 dp upward chevron as a Compose ImageVector the first time AppIcons.PlayUp is
 * read. It stores the result in a private file-level variable, so every later read reuses that
 * instance.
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

public val AppIcons.PlayUp: ImageVector
    get() {
        if (_playUp != null) {
            return _playUp!!
        }
        // The viewport matches the default size, so one path unit is one dp when the icon is drawn
        // at its default size.
        _playUp = ImageVector.Builder(
            name = "PlayUp",
            defaultWidth = 12.dp,
            defaultHeight = 12.dp,
            viewportWidth = 12f,
            viewportHeight = 12f,
        ).apply {
            path(
                fill = SolidColor(Color(0xFFFFFFFF)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.EvenOdd,
            ) {
                // The outline runs along the chevron's outer edge over the apex and comes back
                // along the inner edge through 6, 4.365. The arms are about 1.4 units thick, the
                // distance from 10.755, 9.12 to 11.745, 8.129, and curves round their ends.
                moveTo(10.755f, 9.12f)
                curveTo(11.028f, 9.393f, 11.472f, 9.393f, 11.745f, 9.12f)
                curveTo(12.018f, 8.846f, 12.018f, 8.403f, 11.745f, 8.129f)
                lineTo(6.495f, 2.879f)
                curveTo(6.222f, 2.606f, 5.778f, 2.606f, 5.505f, 2.879f)
                lineTo(0.255f, 8.129f)
                curveTo(-0.019f, 8.403f, -0.018f, 8.846f, 0.255f, 9.12f)
                curveTo(0.528f, 9.393f, 0.972f, 9.393f, 1.245f, 9.12f)
                lineTo(6f, 4.365f)
                lineTo(10.755f, 9.12f)
                close()
            }
        }.build()
        return _playUp!!
    }

private var _playUp: ImageVector? = null
