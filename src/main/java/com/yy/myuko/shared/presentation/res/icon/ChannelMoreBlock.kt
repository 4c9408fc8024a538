/*
 * Builds a 16 by 16 icon of four rounded square outlines in a two-by-two grid. The vector is built
 * once on the first read of the AppIcons extension property, kept in a file-private field and
 * returned as the same instance on later reads. The builder draws everything inside one clipped
 * group holding two filled paths. The first path holds three squares and the second holds the
 * top-right square. Each square is an outer contour plus an inner contour of opposite direction.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.channelMoreBlock: ImageVector
    get() {
        if (_ChannelMoreBlock != null) {
            return _ChannelMoreBlock!!
        }
        _ChannelMoreBlock = Builder(name = "ChannelMoreBlock", defaultWidth = 16.0.dp,
                defaultHeight = 16.0.dp, viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            // The clip rectangle spans exactly the 0..16 viewport, so any drawing that goes past
            // the icon bounds is cut. Every coordinate shown stays within 0.4..15.6.
            group(clipPathData = PathData {
                moveTo(0.0f, 0.0f)
                horizontalLineToRelative(16.0f)
                verticalLineToRelative(16.0f)
                horizontalLineToRelative(-16.0f)
                close()
            }) {
                // DefaultFillType is the nonzero rule. Each hole is left empty only because its
                // inner contour winds opposite to the outer one. Reversing the point order of any
                // inner contour would fill that hole solid.
                path(fill = SolidColor(Color(0xFF181818)), stroke = null, strokeLineWidth = 1.0f,
                        strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
                        strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
                    // Bottom-left square, traced clockwise on screen from its top-right corner. It
                    // spans 0.4 to 6.69 on x and 9.31 to 15.6 on y, and each corner is a cubic of
                    // radius about 0.6. The gap to the right-hand squares runs from 6.69 to 9.31,
                    // which is 2.62 units.
                    moveTo(6.091f, 9.31f)
                    curveTo(6.422f, 9.31f, 6.69f, 9.578f, 6.69f, 9.909f)
                    verticalLineTo(15.0f)
                    curveTo(6.69f, 15.331f, 6.422f, 15.6f, 6.091f, 15.6f)
                    horizontalLineTo(1.0f)
                    curveTo(0.669f, 15.6f, 0.4f, 15.331f, 0.4f, 15.0f)
                    verticalLineTo(9.909f)
                    curveTo(0.4f, 9.578f, 0.669f, 9.31f, 1.0f, 9.31f)
                    horizontalLineTo(6.091f)
                    close()
                    moveTo(15.0f, 9.31f)
                    curveTo(15.331f, 9.31f, 15.6f, 9.578f, 15.6f, 9.909f)
                    verticalLineTo(15.0f)
                    curveTo(15.6f, 15.331f, 15.331f, 15.6f, 15.0f, 15.6f)
                    horizontalLineTo(9.909f)
                    curveTo(9.578f, 15.6f, 9.31f, 15.331f, 9.31f, 15.0f)
                    verticalLineTo(9.909f)
                    curveTo(9.31f, 9.578f, 9.578f, 9.31f, 9.909f, 9.31f)
                    horizontalLineTo(15.0f)
                    close()
                    // Hole of the bottom-left square, traced counterclockwise with sharp corners.
                    // It spans 1.6 to 5.491, so the ring is 1.6 - 0.4 = 1.2 units thick on each
                    // side.
                    moveTo(1.6f, 14.4f)
                    horizontalLineTo(5.491f)
                    verticalLineTo(10.509f)
                    horizontalLineTo(1.6f)
                    verticalLineTo(14.4f)
                    close()
                    moveTo(10.509f, 14.4f)
                    horizontalLineTo(14.4f)
                    verticalLineTo(10.509f)
                    horizontalLineTo(10.509f)
                    verticalLineTo(14.4f)
                    close()
                    moveTo(6.091f, 0.4f)
                    curveTo(6.422f, 0.4f, 6.69f, 0.669f, 6.69f, 1.0f)
                    verticalLineTo(6.091f)
                    curveTo(6.69f, 6.422f, 6.422f, 6.69f, 6.091f, 6.69f)
                    horizontalLineTo(1.0f)
                    curveTo(0.669f, 6.69f, 0.4f, 6.422f, 0.4f, 6.091f)
                    verticalLineTo(1.0f)
                    curveTo(0.4f, 0.669f, 0.669f, 0.4f, 1.0f, 0.4f)
                    horizontalLineTo(6.091f)
                    close()
                    moveTo(1.6f, 5.491f)
                    horizontalLineTo(5.491f)
                    verticalLineTo(1.6f)
                    horizontalLineTo(1.6f)
                    verticalLineTo(5.491f)
                    close()
                }
                // Top-right square and its hole, drawn as a separate path with the same fill. Its
                // coordinates run from 9.309 to 15.599 instead of 9.31 to 15.6, which shifts it by
                // 0.001 units.
                path(fill = SolidColor(Color(0xFF181818)), stroke = null, strokeLineWidth = 1.0f,
                        strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
                        strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
                    moveTo(14.999f, 0.4f)
                    curveTo(15.33f, 0.4f, 15.599f, 0.669f, 15.599f, 1.0f)
                    verticalLineTo(6.091f)
                    curveTo(15.599f, 6.422f, 15.33f, 6.69f, 14.999f, 6.69f)
                    horizontalLineTo(9.908f)
                    curveTo(9.577f, 6.69f, 9.309f, 6.422f, 9.309f, 6.091f)
                    verticalLineTo(1.0f)
                    curveTo(9.309f, 0.669f, 9.577f, 0.4f, 9.908f, 0.4f)
                    horizontalLineTo(14.999f)
                    close()
                    moveTo(10.508f, 5.491f)
                    horizontalLineTo(14.399f)
                    verticalLineTo(1.6f)
                    horizontalLineTo(10.508f)
                    verticalLineTo(5.491f)
                    close()
                }
            }
        }
        .build()
        return _ChannelMoreBlock!!
    }

/**
 * Holds the built vector. It is null until the first read, and nothing in this file sets it back
 * to null.
 */
private var _ChannelMoreBlock: ImageVector? = null
