/*
 * Builds fixed 24×24 line icons for store cards from SVG path data. Each property is lazy, so its
 * icon is made once on first access and then reused. All of them go through icon(), which outlines
 * every path in black and fills only the shapes passed as fills.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

// 卡片图标（统一 24×24，线性描边）
// region CardIcons
object CardIcons {
    /** 日历+勾 */
    val Calendar: ImageVector by lazy {
        icon("cal", arrayOf(
            "M6,5H18A3,3 0 0 1 21,8V18A3,3 0 0 1 18,21H6A3,3 0 0 1 3,18V8A3,3 0 0 1 6,5Z",
            "M3 10h18M8 3v4M16 3v4",
            "M9 15.2l2 2 4-4",
        ))
    }

    /** 投屏：屏幕框+信号弧+实心点 */
    val Cast: ImageVector by lazy {
        // Cast is the only icon here that passes fills. The dot at (3.6,19.6) is drawn as two
        // half-arcs and filled solid, while the frame and the two signal arcs stay as outlines.
        icon("cast", arrayOf("M3 8V6.5A2.5 2.5 0 015.5 4h13A2.5 2.5 0 0121 6.5v11a2.5 2.5 0 01-2.5 2.5H13", "M3 12a8 8 0 018 8", "M3 16a4 4 0 014 4"), listOf("M2.6,19.6a1,1 0 1,0 2,0a1,1 0 1,0 -2,0Z"))
    }

    /** 时钟（圆+指针） */
    private val Clock: ImageVector by lazy {
        // The circle has radius 8.5 and is centred at (12,12). It is drawn as two 180° arcs,
        // because a single arc whose end equals its start draws nothing.
        icon("clock", arrayOf("M3.5,12a8.5,8.5 0 1,0 17,0a8.5,8.5 0 1,0 -17,0Z", "M12 7.5V12l3 2"))
    }

    /** 皇冠 */
    val Crown: ImageVector by lazy { icon("crown", arrayOf("M3 8.5l4.5 3.8L12 5l4.5 7.3L21 8.5 19 18.5H5z", "M6 21h12")) }

    /** 下载：向下箭头+底线 */
    val Down: ImageVector by lazy { icon("down", arrayOf("M12 3.5v11", "M7 10l5 5 5-5", "M4.5 20h15")) }

    /** 礼品盒（盒盖+盒体与竖带+蝴蝶结） */
    val Gift: ImageVector by lazy {
        // The third path draws both bow loops as one closed curve. It starts and ends at the strap
        // top (12,8), so the loops meet exactly where the vertical strap begins.
        icon(
            "gift",
            arrayOf(
                "M4.7,8H19.3A1.2,1.2 0 0 1 20.5,9.2V11.8A1.2,1.2 0 0 1 19.3,13H4.7A1.2,1.2 0 0 1 3.5,11.8V9.2A1.2,1.2 0 0 1 4.7,8Z",
                "M5.5 13v7h13v-7M12 8v12",
                "M12 8C10 8 8 7.2 8 5.6S10.6 4 12 8c1.4-4 4-4 4-2.4S14 8 12 8z",
            ),
        )
    }

    /** HD 屏 */
    val HD: ImageVector by lazy {
        icon("hd", arrayOf(
            "M5.5,5H18.5A3,3 0 0 1 21.5,8V16A3,3 0 0 1 18.5,19H5.5A3,3 0 0 1 2.5,16V8A3,3 0 0 1 5.5,5Z",
            "M6.6 9.2V15M6.6 12H10.4M10.4 9.2V15",
            "M13.4 9.2H14.4A2.9 2.9 0 0 1 14.4 15H13.4Z",
        ))
    }

    /** 对勾 */
    private val Hand: ImageVector by lazy { icon("hand", arrayOf("M5 12.5l4.2 4.2L19 7")) }

    /** 4K 屏 */
    val K4: ImageVector by lazy {
        // The frame path is the same as in HD. Resizing the screen frame means editing both icons
        // to keep them matched.
        icon("k4", arrayOf(
            "M5.5,5H18.5A3,3 0 0 1 21.5,8V16A3,3 0 0 1 18.5,19H5.5A3,3 0 0 1 2.5,16V8A3,3 0 0 1 5.5,5Z",
            "M9.6 15V9.2L6.6 13.2H10.6",
            "M13.4 9.2V15M17.4 9.2L13.6 12.6L17.4 15",
        ))
    }

    /** 去广告：屏幕+底座+斜划线 */
    val NoAd: ImageVector by lazy {
        // The slash from (4,3.5) to (20,20.5) runs past the frame corners, so it crosses both the
        // screen and the stand line.
        icon("noad", arrayOf(
            "M6,5H18A3,3 0 0 1 21,8V15A3,3 0 0 1 18,18H6A3,3 0 0 1 3,15V8A3,3 0 0 1 6,5Z",
            "M8.5 21h7",
            "M4 3.5l16 17",
        ))
    }

    /** PC：显示器+支架 */
    val Pc: ImageVector by lazy {
        icon("pc", arrayOf(
            "M5,4H19A2,2 0 0 1 21,6V14A2,2 0 0 1 19,16H5A2,2 0 0 1 3,14V6A2,2 0 0 1 5,4Z",
            "M12 16v4",
            "M8 20h8",
        ))
    }

    /** VIP */
    private val Vip: ImageVector by lazy { icon("vip", arrayOf("M3.5 8.5l4.3 3.6L12 5.5l4.2 6.6 4.3-3.6-2 9.5h-13z")) }

    // paths 画描边线，fills 画实心填充
    private fun icon(
        name: String,
        paths: Array<String>,
        fills: List<String> = emptyList(),
    ): ImageVector = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        // Viewport and size are both 24, so one path unit equals 1dp. The 1.8 stroke width is in
        // those units and scales with the icon.
        paths.forEach { d ->
            addPath(
                addPathNodes(d),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        // Fills are added after strokes, so they paint on top wherever they overlap an outline.
        fills.forEach { d -> addPath(addPathNodes(d), fill = SolidColor(Color.Black)) }
    }.build()
}

// endregion
