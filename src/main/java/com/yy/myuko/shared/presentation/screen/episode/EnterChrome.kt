package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import com.yy.myuko.shared.presentation.screen.episode.widget.TabBarMetrics

/**
 * 入场骨架屏上直接绘制的详情外壳（Tab 行、操作行、选集与推荐标题、弹幕入口、集数块），
 * 文字已排版、尺寸已换成 px。[tabs]、[tabBadges] 与 [tabTrailing] 的结果按 Tab 下标对齐。
 */
class EnterChrome(
    val tabs: List<TextLayoutResult>,
    val tabBadges: List<EnterTabBadge?>,
    val badgeBackground: Color,
    /** Tab 行在给定可用宽度（px）下的度量。 */
    val tabMetrics: (Float) -> TabBarMetrics,
    /** 每个 Tab 文字之后的计数槽宽度（px，含间距），无槽为 0。 */
    val tabTrailing: (TabBarMetrics) -> List<Float>,
    val countSpacing: Float,
    val density: Density,
    val indicatorWidth: Float,
    val indicatorHeight: Float,
    val indicatorLift: Float,
    val actions: List<Pair<Painter, TextLayoutResult>>,
    val selectorLabel: TextLayoutResult,
    val rankLabel: TextLayoutResult,
    val rankBarWidth: Float,
    val iconColor: Color,
    val dividerColor: Color,
    val indicatorColor: Color,
    val rankBarColor: Color,
    val introLabel: TextLayoutResult,
    val introArrow: Painter,
    val secondaryColor: Color,
    val danmakuPillHeight: Float,
    val danmakuIcon: Painter,
    val danmakuIconSize: Float,
    val danmakuPillEndPadding: Float,
    val danmakuLabelLong: TextLayoutResult?,
    val danmakuLabelShort: TextLayoutResult?,
    val danmakuDividerColor: Color,
    val danmakuDividerWidth: Float,
    val danmakuDividerHeight: Float,
    val danmakuInnerSpacing: Float,
    val chipColor: Color,
    val chipShape: Shape,
    val chipGap: Float,
)
