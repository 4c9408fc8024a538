/*
 * Builds a 22 by 22 dp white icon of a rounded square frame around a T and caches it in a
 * file-level variable on first read. On each read the getter returns the stored value if there is
 * one; otherwise it builds the icon, stores it and returns it. The frame and the T are three
 * subpaths of one path filled with the default non-zero rule. The frame's middle is cleared only
 * because its inner outline is drawn in the opposite direction to the outer one.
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

/**
 * Null until the first read, then reused by later reads, since nothing here clears it.
 */
private var cachedPlayDanmakuText: ImageVector? = null

/**
 * 弹幕文字图标（22dp，白色单色）：圆角方框内一个“T”。
 *
 * 首次访问时构建并缓存，之后直接复用。
 */
val AppIcons.PlayDanmakuText: ImageVector
    get() {
        if (cachedPlayDanmakuText != null) return cachedPlayDanmakuText!!

        val icon = ImageVector.Builder(
            name = "PlayDanmakuText",
            defaultWidth = 22.dp, defaultHeight = 22.dp,
            viewportWidth = 22f, viewportHeight = 22f,
        ).apply {
            path(
                fill = SolidColor(Color.White),
                fillAlpha = 1f,
                stroke = null,
                strokeAlpha = 1f,
                strokeLineWidth = 0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4f,
                pathFillType = DefaultFillType,
            ) {
                // 方框外轮廓
                moveTo(17.875f, 1.238f)
                // The outer outline runs clockwise on screen, with a corner radius of 2.887 (4.125
                // minus 1.238).
                curveTo(19.47f, 1.238f, 20.762f, 2.53f, 20.762f, 4.125f)
                verticalLineTo(17.875f)
                curveTo(20.762f, 19.47f, 19.47f, 20.762f, 17.875f, 20.762f)
                horizontalLineTo(4.125f)
                curveTo(2.531f, 20.762f, 1.238f, 19.47f, 1.238f, 17.875f)
                verticalLineTo(4.125f)
                curveTo(1.238f, 2.53f, 2.531f, 1.238f, 4.125f, 1.238f)
                horizontalLineTo(17.875f)
                close()
                // 方框内轮廓
                moveTo(4.125f, 2.887f)
                // The inner outline runs counter-clockwise (down the left side first), inset 1.649
                // from the outer one. Points inside both outlines therefore sum to winding 0,
                // making the frame a band 1.649 wide with an inner corner radius of 1.238.
                curveTo(3.442f, 2.887f, 2.887f, 3.442f, 2.887f, 4.125f)
                verticalLineTo(17.875f)
                curveTo(2.887f, 18.559f, 3.442f, 19.113f, 4.125f, 19.113f)
                horizontalLineTo(17.875f)
                curveTo(18.559f, 19.113f, 19.113f, 18.559f, 19.113f, 17.875f)
                verticalLineTo(4.125f)
                curveTo(19.113f, 3.442f, 18.559f, 2.887f, 17.875f, 2.887f)
                horizontalLineTo(4.125f)
                close()
                // 字母 T
                moveTo(14.972f, 6.204f)
                // The T is clockwise again, so inside the cleared middle it reaches winding 1 and
                // is filled; reversing it would leave it empty. The crossbar spans x 6.204 to
                // 15.798, with short ends down to y 8.517 rounded at radius about 0.826. The stem
                // (x 10.174 to 11.825) ends in a foot from x 9.182 to 12.818.
                curveTo(15.428f, 6.204f, 15.798f, 6.572f, 15.798f, 7.028f)
                verticalLineTo(8.517f)
                curveTo(15.798f, 8.973f, 15.428f, 9.343f, 14.972f, 9.343f)
                curveTo(14.517f, 9.343f, 14.148f, 8.973f, 14.148f, 8.517f)
                verticalLineTo(7.853f)
                horizontalLineTo(11.809f)
                // The stem meets the crossbar's lower edge at y 7.853 through a slight curve down
                // to y 8.02.
                curveTo(11.82f, 7.907f, 11.825f, 7.963f, 11.825f, 8.02f)
                verticalLineTo(15.14f)
                horizontalLineTo(11.993f)
                curveTo(12.448f, 15.14f, 12.818f, 15.51f, 12.818f, 15.966f)
                curveTo(12.818f, 16.421f, 12.448f, 16.79f, 11.993f, 16.79f)
                horizontalLineTo(10.007f)
                curveTo(9.551f, 16.79f, 9.182f, 16.421f, 9.182f, 15.966f)
                curveTo(9.182f, 15.51f, 9.551f, 15.14f, 10.007f, 15.14f)
                horizontalLineTo(10.174f)
                verticalLineTo(8.02f)
                curveTo(10.174f, 7.963f, 10.181f, 7.907f, 10.192f, 7.853f)
                horizontalLineTo(7.853f)
                verticalLineTo(8.517f)
                curveTo(7.853f, 8.973f, 7.484f, 9.343f, 7.028f, 9.343f)
                curveTo(6.573f, 9.343f, 6.204f, 8.973f, 6.204f, 8.517f)
                verticalLineTo(7.028f)
                curveTo(6.204f, 6.572f, 6.573f, 6.204f, 7.028f, 6.204f)
                horizontalLineTo(14.972f)
                close()
            }
        }.build()

        cachedPlayDanmakuText = icon
        return icon
    }
