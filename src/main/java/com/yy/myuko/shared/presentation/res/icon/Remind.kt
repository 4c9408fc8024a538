/*
 * Builds the remind icon as a Compose ImageVector on the first read of AppIcons.Remind and caches
 * it in the private _Remind, so later reads reuse it. It is a domed body on a base bar with a
 * rounded tab below, drawn as three subpaths under the default nonzero fill rule. The first
 * subpath is the filled outer outline. The clapper-tab and body subpaths run the opposite way,
 * cutting holes that leave outlines about 1.2 units wide.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.Remind: ImageVector
    get() {
        if (_Remind != null) {
            return _Remind!!
        }
        _Remind = ImageVector.Builder(
            name = "Remind",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineMiter = 4.0f
            ) {
                moveTo(8.0f, 0.3999f)
                curveTo(11.0376f, 0.3999f, 13.5f, 2.8623f, 13.5f, 5.8999f)
                verticalLineTo(12.2993f)
                horizontalLineTo(15.0f)
                curveTo(15.3314f, 12.2993f, 15.5996f, 12.5685f, 15.5996f, 12.8999f)
                curveTo(15.5996f, 13.2312f, 15.3313f, 13.4995f, 15.0f, 13.4995f)
                horizontalLineTo(10.336f)
                curveTo(10.2109f, 14.6797f, 9.2132f, 15.6001f, 8.0f, 15.6001f)
                curveTo(6.7868f, 15.6001f, 5.7891f, 14.6797f, 5.6641f, 13.4995f)
                horizontalLineTo(1.0f)
                curveTo(0.6687f, 13.4995f, 0.4005f, 13.2312f, 0.4004f, 12.8999f)
                curveTo(0.4004f, 12.5685f, 0.6686f, 12.2993f, 1.0f, 12.2993f)
                horizontalLineTo(2.5f)
                verticalLineTo(5.8999f)
                curveTo(2.5f, 2.8623f, 4.9624f, 0.3999f, 8.0f, 0.3999f)
                close()
                // This subpath is traced left, down, right and back along the top, opposite to the
                // outer contour's bump, so it empties the tab's inside. The outer bottom at
                // 15.6001 minus the inner bottom at 14.3999 leaves 1.2002 units.
                moveTo(6.8779f, 13.4995f)
                curveTo(6.9922f, 14.0143f, 7.4508f, 14.3999f, 8.0f, 14.3999f)
                curveTo(8.5492f, 14.3999f, 9.0079f, 14.0143f, 9.1221f, 13.4995f)
                horizontalLineTo(6.8779f)
                close()
                // This subpath runs counter-clockwise from the top, against the clockwise outer
                // contour, so under nonzero winding the region nets zero and stays empty,
                // hollowing the body.
                moveTo(8.0f, 1.5991f)
                curveTo(5.6252f, 1.5991f, 3.7002f, 3.525f, 3.7002f, 5.8999f)
                verticalLineTo(12.2993f)
                horizontalLineTo(12.2998f)
                verticalLineTo(5.8999f)
                curveTo(12.2998f, 3.525f, 10.3748f, 1.5991f, 8.0f, 1.5991f)
                close()
            }
        }.build()
        return _Remind!!
    }

private var _Remind: ImageVector? = null
