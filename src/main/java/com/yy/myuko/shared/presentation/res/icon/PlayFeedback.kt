/*
 * Supplies a 20 by 20 dp vector icon through an AppIcons extension property, building it with
 * ImageVector.Builder on first access and returning the cached instance from a file-private field
 * afterwards. A single opaque fill covers five closed subpaths: a diagonal bar, a corner piece, a
 * frame with gaps and two horizontal bars. With no stroke, every visible edge comes from the path
 * outlines themselves.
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

public val AppIcons.PlayFeedback: ImageVector
    get() {
        // Once a previous call has filled the field, the stored instance is returned and the build
        // is skipped.
        if (_PlayFeedback != null) {
            return _PlayFeedback!!
        }
        _PlayFeedback = ImageVector.Builder(
            name = "PlayFeedback",
            defaultWidth = 20.dp,
            defaultHeight = 20.dp,
            viewportWidth = 20f,
            viewportHeight = 20f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                // Diagonal bar with rounded ends, running from about (18, 9.6) down-left to about
                // (9.2, 18.8).
                moveTo(17.506f, 9.116f)
                curveTo(17.795f, 8.819f, 18.269f, 8.813f, 18.566f, 9.102f)
                curveTo(18.863f, 9.39f, 18.869f, 9.864f, 18.58f, 10.161f)
                lineTo(9.717f, 19.274f)
                curveTo(9.428f, 19.57f, 8.954f, 19.577f, 8.657f, 19.288f)
                curveTo(8.36f, 19.0f, 8.354f, 18.524f, 8.643f, 18.228f)
                lineTo(17.506f, 9.116f)
                close()
                // Corner piece: a 1.5-unit bar down the right side, between x 17.294 and 18.793,
                // starting at y 14.025. It turns left along the bottom and ends at x 13.527.
                moveTo(18.043f, 13.275f)
                curveTo(18.457f, 13.275f, 18.793f, 13.611f, 18.793f, 14.025f)
                verticalLineTo(17.891f)
                curveTo(18.793f, 18.801f, 18.038f, 19.499f, 17.157f, 19.5f)
                horizontalLineTo(14.276f)
                curveTo(13.862f, 19.5f, 13.527f, 19.164f, 13.527f, 18.75f)
                curveTo(13.527f, 18.336f, 13.862f, 17.999f, 14.276f, 17.999f)
                horizontalLineTo(17.157f)
                curveTo(17.254f, 17.999f, 17.294f, 17.929f, 17.294f, 17.891f)
                verticalLineTo(14.025f)
                curveTo(17.294f, 13.61f, 17.629f, 13.275f, 18.043f, 13.275f)
                close()
                // Frame from x 1.125 to 18.875 with its top edge at y 0.5. The left side runs down
                // to y 19.182, but the right side stops at y 7.155 and the bottom stops at x
                // 6.687, which leaves the lower right open for the two pieces above.
                moveTo(17.109f, 0.5f)
                curveTo(17.962f, 0.5f, 18.875f, 1.108f, 18.875f, 2.109f)
                verticalLineTo(6.405f)
                curveTo(18.874f, 6.819f, 18.539f, 7.155f, 18.125f, 7.155f)
                curveTo(17.711f, 7.155f, 17.376f, 6.819f, 17.375f, 6.405f)
                verticalLineTo(2.112f)
                curveTo(17.373f, 2.106f, 17.366f, 2.093f, 17.344f, 2.074f)
                curveTo(17.301f, 2.038f, 17.221f, 2.0f, 17.109f, 2.0f)
                horizontalLineTo(2.891f)
                curveTo(2.779f, 2.0f, 2.699f, 2.038f, 2.656f, 2.074f)
                curveTo(2.634f, 2.093f, 2.627f, 2.106f, 2.625f, 2.112f)
                verticalLineTo(17.573f)
                curveTo(2.625f, 17.559f, 2.616f, 17.573f, 2.656f, 17.607f)
                curveTo(2.699f, 17.643f, 2.779f, 17.682f, 2.891f, 17.682f)
                horizontalLineTo(5.938f)
                curveTo(6.352f, 17.682f, 6.687f, 18.017f, 6.687f, 18.431f)
                curveTo(6.687f, 18.846f, 6.352f, 19.182f, 5.938f, 19.182f)
                horizontalLineTo(2.891f)
                curveTo(2.038f, 19.182f, 1.126f, 18.574f, 1.125f, 17.573f)
                verticalLineTo(2.109f)
                curveTo(1.125f, 1.108f, 2.038f, 0.5f, 2.891f, 0.5f)
                horizontalLineTo(17.109f)
                close()
                // Shorter bar: y 9.552 to 11.052 and x 5.593 to 10.992, a length of 5.399 units.
                moveTo(10.243f, 9.552f)
                curveTo(10.657f, 9.552f, 10.992f, 9.887f, 10.992f, 10.302f)
                curveTo(10.992f, 10.716f, 10.657f, 11.052f, 10.243f, 11.052f)
                horizontalLineTo(6.343f)
                curveTo(5.929f, 11.052f, 5.593f, 10.716f, 5.593f, 10.302f)
                curveTo(5.593f, 9.887f, 5.929f, 9.552f, 6.343f, 9.552f)
                horizontalLineTo(10.243f)
                close()
                // Longer bar above it: y 6.117 to 7.617 and x 5.593 to 13.917, so it is 8.324
                // units long, with the same left edge and the same 1.5 thickness.
                moveTo(13.168f, 6.117f)
                curveTo(13.582f, 6.117f, 13.917f, 6.452f, 13.917f, 6.866f)
                curveTo(13.917f, 7.281f, 13.582f, 7.617f, 13.168f, 7.617f)
                horizontalLineTo(6.343f)
                curveTo(5.929f, 7.617f, 5.593f, 7.281f, 5.593f, 6.866f)
                curveTo(5.593f, 6.452f, 5.929f, 6.117f, 6.343f, 6.117f)
                horizontalLineTo(13.168f)
                close()
            }
        }.build()
        return _PlayFeedback!!
    }

/**
 * Stays null until the getter's first call stores the built vector here.
 */
private var _PlayFeedback: ImageVector? = null
