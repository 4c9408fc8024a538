/*
 * Builds a 16 by 16 download icon, a tray outline under a downward arrow, as one filled path, and
 * caches it. The extension getter checks the private nullable field, builds and stores the
 * ImageVector only while that field is null, and otherwise returns the stored instance.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.Download: ImageVector
    get() {
        // A non-null field means the icon was already built, so the cached instance is returned
        // without building the path again.
        if (_Download != null) {
            return _Download!!
        }
        _Download = Builder(
            name = "Download", defaultWidth =
            16.0.dp, defaultHeight = 16.0.dp, viewportWidth = 16.0f, viewportHeight =
            16.0f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)), stroke = null, strokeLineWidth =
                0.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter =
                4.0f, pathFillType = DefaultFillType
            ) {
                // Tray: one closed outline that starts at the inner top of the right wall, rounds
                // over to the outside, and runs down the outer right, along the outer bottom and
                // up the outer left. It then rounds back inside and returns along the inner edges.
                // The walls and floor come out as one band 1.2 units wide (15.0996 minus 13.9004),
                // with rounded tops near y 7.4.
                moveTo(13.9004f, 8.0f)
                curveTo(13.9004f, 7.6687f, 14.1687f, 7.4004f, 14.5f, 7.4004f)
                curveTo(14.8314f, 7.4004f, 15.0996f, 7.6686f, 15.0996f, 8.0f)
                verticalLineTo(14.5f)
                curveTo(15.0996f, 14.8314f, 14.8314f, 15.0996f, 14.5f, 15.0996f)
                horizontalLineTo(1.5f)
                curveTo(1.1686f, 15.0996f, 0.9004f, 14.8314f, 0.9004f, 14.5f)
                verticalLineTo(8.0029f)
                curveTo(0.9004f, 7.6716f, 1.1687f, 7.4033f, 1.5f, 7.4033f)
                curveTo(1.8314f, 7.4033f, 2.0996f, 7.6716f, 2.0996f, 8.0029f)
                verticalLineTo(13.9004f)
                horizontalLineTo(13.9004f)
                verticalLineTo(8.0f)
                close()
                // Arrow: the shaft runs from its rounded top at y 1.5 down to where the head's
                // arms join it, the right arm at (8.5967, 9.4444) and the left arm at (7.3965,
                // 9.4375). The short curves near y 11.48 round off the arrow tip at about x 8.
                moveTo(7.3965f, 1.5f)
                curveTo(7.3965f, 1.1686f, 7.6657f, 0.9004f, 7.9971f, 0.9004f)
                curveTo(8.3284f, 0.9005f, 8.5967f, 1.1687f, 8.5967f, 1.5f)
                verticalLineTo(9.4444f)
                lineTo(10.8262f, 7.2149f)
                curveTo(11.0605f, 6.9805f, 11.4395f, 6.9806f, 11.6738f, 7.2149f)
                curveTo(11.9082f, 7.4492f, 11.9082f, 7.8282f, 11.6738f, 8.0625f)
                lineTo(8.4238f, 11.3125f)
                curveTo(8.3369f, 11.3994f, 8.2303f, 11.4541f, 8.1182f, 11.4766f)
                horizontalLineTo(8.1172f)
                curveTo(8.0988f, 11.4802f, 8.0801f, 11.4805f, 8.0615f, 11.4824f)
                curveTo(8.0403f, 11.4847f, 8.019f, 11.4893f, 7.9971f, 11.4893f)
                curveTo(7.8182f, 11.4893f, 7.6588f, 11.4094f, 7.5488f, 11.2852f)
                lineTo(4.3262f, 8.0625f)
                curveTo(4.0919f, 7.8282f, 4.0919f, 7.4492f, 4.3262f, 7.2149f)
                curveTo(4.5605f, 6.9805f, 4.9395f, 6.9805f, 5.1738f, 7.2149f)
                lineTo(7.3965f, 9.4375f)
                verticalLineTo(1.5f)
                close()
            }
        }
            .build()
        return _Download!!
    }

private var _Download: ImageVector? = null
