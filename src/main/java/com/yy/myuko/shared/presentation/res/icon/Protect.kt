/*
 * Builds a 16 by 16 dp ImageVector for AppIcons.Protect once and caches it in a private file-level
 * variable: a shield outline with a check mark inside. Three closed subpaths of a single solid,
 * stroke-free path produce it. The shield's hollow centre comes from winding direction, not from a
 * second colour.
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

public val AppIcons.Protect: ImageVector
    get() {
        if (_protect != null) {
            return _protect!!
        }
        _protect = ImageVector.Builder(
            name = "Protect",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f,
        ).apply {
            // Under the default non-zero rule, a point is filled when the windings of the subpaths
            // around it do not sum to zero. The outer and inner shield subpaths are traced in
            // opposite directions so that their windings cancel inside the inner one.
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType,
            ) {
                // The outer shield edge is traced clockwise on screen: from the top point down the
                // right side, through the pointed bottom near y 15.87, and back up the left side.
                moveTo(8.1758f, 0.1258f)
                lineTo(15.1729f, 2.2254f)
                curveTo(15.4264f, 2.3016f, 15.5996f, 2.5358f, 15.5996f, 2.8006f)
                verticalLineTo(6.41f)
                curveTo(15.5994f, 10.7365f, 12.579f, 14.5304f, 8.1758f, 15.8738f)
                curveTo(8.0618f, 15.9086f, 7.9402f, 15.9086f, 7.8262f, 15.8738f)
                curveTo(3.4218f, 14.5305f, 0.4005f, 10.7357f, 0.4004f, 6.408f)
                verticalLineTo(2.8006f)
                curveTo(0.4004f, 2.5356f, 0.5743f, 2.3015f, 0.8281f, 2.2254f)
                lineTo(7.8311f, 0.1248f)
                lineTo(7.917f, 0.1062f)
                curveTo(8.0033f, 0.0937f, 8.0916f, 0.1005f, 8.1758f, 0.1258f)
                close()
                // The inner edge runs the other way, down the left side first, so the windings
                // inside it sum to zero and that area stays empty. This leaves a band 1.2 units
                // thick, from x 0.4004 to 1.5996 on the left.
                moveTo(1.5996f, 3.2459f)
                verticalLineTo(6.408f)
                curveTo(1.5998f, 10.0941f, 4.142f, 13.4166f, 8f, 14.6688f)
                curveTo(11.8579f, 13.4171f, 14.4002f, 10.0956f, 14.4004f, 6.41f)
                verticalLineTo(3.2459f)
                lineTo(8.0049f, 1.326f)
                lineTo(1.5996f, 3.2459f)
                close()
                // The check mark lies wholly inside the empty hollow, where the winding count is
                // zero, so it is filled whichever direction it is traced. Its inner elbow sits at
                // 7.71, 8.6268, with the long arm rising to 11.0645, 5.0867.
                moveTo(11.0645f, 5.0867f)
                curveTo(11.2924f, 4.8466f, 11.6727f, 4.8366f, 11.9131f, 5.0643f)
                curveTo(12.1534f, 5.2921f, 12.1632f, 5.6724f, 11.9356f, 5.9129f)
                lineTo(8.1465f, 9.9129f)
                curveTo(8.0333f, 10.0324f, 7.8755f, 10.0993f, 7.711f, 10.0994f)
                curveTo(7.5464f, 10.0994f, 7.3887f, 10.0322f, 7.2754f, 9.9129f)
                lineTo(5.0645f, 7.5789f)
                curveTo(4.837f, 7.3385f, 4.8468f, 6.9591f, 5.0869f, 6.7313f)
                curveTo(5.3274f, 6.5036f, 5.7077f, 6.5134f, 5.9356f, 6.7537f)
                lineTo(7.71f, 8.6268f)
                lineTo(11.0645f, 5.0867f)
                close()
            }
        }.build()
        return _protect!!
    }

private var _protect: ImageVector? = null
