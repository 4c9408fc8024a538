/*
 * Holds the dp sizes and scaling rules for the episode detail block. Base values are private and
 * exposed through read-only getters. The helpers clamp the caller's scale factor before
 * multiplying: actionIconSize at 2.0 gives 18dp × 1.5 = 27dp, and titleRowGap at 0.8 leaves base
 * unchanged. tabRowDensity keeps the density but caps fontScale at 1.3, so 1.6 becomes 1.3 and 1.2
 * passes through.
 */
package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.shared.presentation.screen.episode.widget.TabIndicatorHeight
import kotlin.comparisons.maxOf
import kotlin.ranges.coerceIn

/**
 * 集详情 detail 块共用的尺寸常量与缩放计算。纯常量 / 纯函数，无 Compose 副作用。
 */
internal object DetailBlockSizes {

    // 图标尺寸基准（缩放前）。
    private val ActionIcon = 18.dp
    /**
     * Unlike the action icon, the score icon and its gap are fixed and never scaled.
     */
    private val ScoreIcon = 14.dp
    private val ScoreIconGap = 2.dp

    // 头部箭头 / 集数胶囊最小尺寸。
    private val ArrowIcon = 16.dp
    private val EpisodeChipMin = 48.dp

    // 弹幕图标。
    private val DanmakuIcon = 18.dp

    // 选集 Tab 栏装饰。
    private val TabDivider = 1.dp // 分隔线粗细
    private val RankTitleBar = 14.dp // 排行分组竖条高

    private val TitleOverflow = TextOverflow.MiddleEllipsis

    // 按缩放倍率放大操作图标，倍率限制在 1–1.5。
    fun actionIconSize(tabFontScale: Float): Dp = ActionIcon * tabFontScale.coerceIn(1f, 1.5f)

    val scoreIcon: Dp get() = ScoreIcon

    val scoreIconGap: Dp get() = ScoreIconGap

    val arrowIcon: Dp get() = ArrowIcon

    val episodeChipMin: Dp get() = EpisodeChipMin

    val danmakuIcon: Dp get() = DanmakuIcon

    val tabDivider: Dp get() = TabDivider
    /**
     * The result is the thicker of the divider and the tab indicator height.
     */
    val tabDividerBox: Dp get() = maxOf(TabDivider, TabIndicatorHeight)

    /** 排行分组竖条高。 */
    val rankTitleBar: Dp get() = RankTitleBar

    /**
     * 选集 Tab 栏密度：fontScale 超过 1.3 时封顶为 1.3，否则原样返回。
     */
    fun tabRowDensity(density: Density): Density =
        if (density.fontScale > 1.3f) Density(density.density, 1.3f) else density

    /**
     * 标题行间隙：按缩放倍率（限制在 1–2）放大 [base]。
     */
    fun titleRowGap(base: Dp, scale: Float): Dp = base * scale.coerceIn(1f, 2f)

    /**
     * 标题文字溢出策略（中段省略）。
     */
    val titleOverflow: TextOverflow get() = TitleOverflow
}
