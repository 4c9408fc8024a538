/*
 * Builds a two-colour 16 by 16 dp icon, a framed screen with a bar above it and a play triangle
 * inside, from colours the caller passes in. Unlike the cached icons, it returns a new ImageVector
 * on every call because the colours are parameters. Both paths sit inside one translated group
 * that is opened before the first path and closed before build.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.EmptyPath
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * fillColor paints the frame and the bar above it, and arrowColor paints the triangle outline.
 */
fun AppIcons.FilmLibrary(fillColor: Color, arrowColor: Color
): ImageVector {
    return ImageVector.Builder("FilmLibrary", 16.dp, 16.dp, 16f, 16f).apply {
        // Both paths share one group shifted by 0.4004 on each axis
        addGroup("", 0f, 0f, 0f, 1f, 1f, 0.4004f, 0.4004f, EmptyPath)
        // The group shift maps the path extent of 0 to 15.1992 onto 0.4004 to 15.5996, leaving an
        // equal 0.4004 margin on every side of the 16-unit viewport.
        path(fill = SolidColor(fillColor), fillAlpha = 1f,
            stroke = null, strokeAlpha = 1f, strokeLineWidth = 0f,
            strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4f, pathFillType = PathFillType.NonZero) {
            // The outer frame winds clockwise on screen, and the inner outline that follows winds
            // the other way, so NonZero fill cuts it out and leaves a border 1.2 units wide (x 0
            // to 1.19922 on the left).
            moveTo(13.4326f, 2f)
            curveTo(14.3182f, 2f, 15.1992f, 2.63251f, 15.1992f, 3.59961f)
            verticalLineTo(13.5996f)
            curveTo(15.1992f, 14.5667f, 14.3182f, 15.1992f, 13.4326f, 15.1992f)
            horizontalLineTo(1.7666f)
            curveTo(0.881003f, 15.1992f, 0f, 14.5667f, 0f, 13.5996f)
            verticalLineTo(3.59961f)
            curveTo(0f, 2.63251f, 0.881003f, 2f, 1.7666f, 2f)
            horizontalLineTo(13.4326f)
            close()
            moveTo(1.7666f, 3.19922f)
            curveTo(1.36354f, 3.19922f, 1.19922f, 3.46214f, 1.19922f, 3.59961f)
            verticalLineTo(13.5996f)
            curveTo(1.19922f, 13.7371f, 1.36354f, 14f, 1.7666f, 14f)
            horizontalLineTo(13.4326f)
            curveTo(13.8357f, 14f, 14f, 13.7371f, 14f, 13.5996f)
            verticalLineTo(3.59961f)
            curveTo(14f, 3.46214f, 13.8357f, 3.19922f, 13.4326f, 3.19922f)
            horizontalLineTo(1.7666f)
            close()
            // A separate bar spanning x 2 to 13.1992 and y 0 to 1.19922, leaving a gap of about
            // 0.8 before the frame top at y 2.
            moveTo(12.5996f, 0f)
            curveTo(12.931f, 0f, 13.1992f, 0.268239f, 13.1992f, 0.599609f)
            curveTo(13.1992f, 0.93098f, 12.931f, 1.19922f, 12.5996f, 1.19922f)
            horizontalLineTo(2.59961f)
            curveTo(2.26824f, 1.19922f, 2f, 0.93098f, 2f, 0.599609f)
            curveTo(2f, 0.268239f, 2.26824f, 0f, 2.59961f, 0f)
            horizontalLineTo(12.5996f)
            close()
        }
        path(fill = SolidColor(arrowColor), fillAlpha = 1f,
            stroke = null, strokeAlpha = 1f, strokeLineWidth = 0f,
            strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4f, pathFillType = PathFillType.NonZero) {
            // The outer triangle points right with its tip at (10.5996, 8.59969), and the inner
            // one that follows winds the opposite way, so only an outline about 1.2 units wide
            // remains (x 5.40039 to 6.59961 on the left side).
            moveTo(5.70898f, 5.57527f)
            curveTo(5.89969f, 5.46975f, 6.13352f, 5.47537f, 6.31836f, 5.5909f)
            lineTo(10.3184f, 8.0909f)
            curveTo(10.4934f, 8.2006f, 10.5996f, 8.39305f, 10.5996f, 8.59969f)
            curveTo(10.5996f, 8.80632f, 10.4934f, 8.99877f, 10.3184f, 9.10847f)
            lineTo(6.31836f, 11.6085f)
            curveTo(6.13352f, 11.724f, 5.89969f, 11.7296f, 5.70898f, 11.6241f)
            curveTo(5.51837f, 11.5183f, 5.40039f, 11.3177f, 5.40039f, 11.0997f)
            verticalLineTo(6.09969f)
            curveTo(5.40039f, 5.88168f, 5.51837f, 5.68105f, 5.70898f, 5.57527f)
            close()
            moveTo(6.59961f, 10.0167f)
            lineTo(7.68164f, 9.3409f)
            lineTo(8.86719f, 8.59969f)
            lineTo(7.68164f, 7.85847f)
            lineTo(6.59961f, 7.18172f)
            verticalLineTo(10.0167f)
            close()
        }
        // Closes the group opened by addGroup, so both paths belong to it before build runs.
        clearGroup()
    }.build()
}
