/*
 * Builds a pixel-space placeholder skeleton for the episode detail screen in two stages.
 * rememberDetailSkeletonSpec turns the density, theme paddings, typography, DetailBlockSizes and
 * measured title, score and label text into a DetailSkeletonSpec, and rebuilds it only when one of
 * its remember keys changes. detailSkeletonLayout takes that spec and a canvas width and stacks
 * seven blocks from top to bottom: tab row, title row, action row, selector title, episode chip
 * row, recommend title and a two-row recommend grid. It returns each block's rect, every
 * placeholder piece and the anchors of the title row.
 */
package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlin.math.ceil

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.film.calculateFilmGridColumns

/** Geometry of the detail skeleton in px, measured from the theme, the density and the texts. */
internal data class DetailSkeletonSpec(
    val extraSmall: Float,
    val small: Float,
    val medium: Float,
    val mediumLarge: Float,
    val large: Float,
    val huge: Float,
    val giant: Float,
    val massive: Float,
    val bodyLargeLine: Float,
    val labelLargeLine: Float,
    val bodyMediumLine: Float,
    val bodySmallLine: Float,
    val titleLine: Float,
    val titleTextHeight: Float,
    val scoreWidth: Float,
    val introWidth: Float,
    val actionIcon: Float,
    val scoreIcon: Float,
    val arrowIcon: Float,
    val chipMin: Float,
    val danmakuIcon: Float,
    val tabDivider: Float,
    val rankTitleBar: Float,
    val density: Float,
    val tabLabelLine: Float,
    val tabPillTextLine: Float,
    val titleRowGap: Float,
    val tabDividerBox: Float,
    val titleRowScoreH: Float,
    val titleRowIntroH: Float,
)

/** The skeleton laid out at one width: each block's row, the placeholder pieces and the title row's anchors. */
internal data class DetailSkeletonLayout(
    val rows: Map<DetailSkeletonBlock, SkeletonRect>,
    val pieces: List<SkeletonRect>,
    val titleTextTop: Float,
    val titleTextMaxWidth: Float,
    val scoreCenterY: Float,
    val scoreRight: Float,
    val recommendCards: List<SkeletonRect>,
)

/**
 * 在宽为 [size] 的画布内，按 [DetailSkeletonSpec] 已算好的几何量摆出详情页骨架的
 * 各区块及其占位矩形。推荐网格的列数与内容侧使用同一个 [calculateFilmGridColumns]。
 */
internal fun detailSkeletonLayout(
    s: DetailSkeletonSpec,
    size: Float,
    pillTextWidth: Float,
): DetailSkeletonLayout = with(s) {
    /**
     * A LinkedHashMap keeps insertion order, so rows iterate from the top block to the bottom one.
     */
    val blocks = LinkedHashMap<DetailSkeletonBlock, SkeletonRect>()
    /**
     * Collects every placeholder piece in the order it is added; the grid cards are appended last.
     */
    val icons = mutableListOf<SkeletonRect>()
    /**
     * Insets the content by huge on both sides and clamps at zero for narrow canvases, e.g. size
     * 1080 and huge 48 give 984.
     */
    val contentWidth = (size - huge * 2f).coerceAtLeast(0f)

    // Tab 行：内容高度加上下边距，再加下方分隔线
    val tabContentH = if (pillTextWidth > 0f) {
        // When a pill text width is given, it is added as a vertical extent below the label line
        // and a medium gap.
        tabLabelLine + medium + pillTextWidth
    } else {
        // Otherwise the content takes the taller of the label line and a pill, where a pill is the
        // larger of its text line and the danmaku icon plus extraSmall padding on each side.
        maxOf(tabLabelLine, extraSmall * 2f + maxOf(tabPillTextLine, danmakuIcon))
    }
    /**
     * Adds medium padding above and below the content, then the divider box.
     */
    val tabRowHeight = medium * 2f + tabContentH + tabDividerBox
    blocks[DetailSkeletonBlock.TabRow] = SkeletonRect(0f, 0f, size, tabRowHeight)
    /**
     * Pill height is capped at 16dp, e.g. 48px at density 3, unless the content area is shorter.
     */
    val pillHeight = minOf(dp(16f), tabContentH)
    /**
     * Centres the pill in the content area, which starts after the top medium padding.
     */
    val pillTop = medium + (tabContentH - pillHeight) / 2f
    /**
     * Three 28dp pills, starting at huge and stepping by 28dp plus giant.
     */
    repeat(3) { i ->
        icons += SkeletonRect(huge + i * (dp(28f) + giant), pillTop, dp(28f), pillHeight)
    }

    // 标题行
    val titleTop = tabRowHeight + large
    /**
     * The row must fit the tallest of the measured title, the score part and the intro part.
     */
    val titleRowH = maxOf(titleTextHeight, titleRowScoreH, titleRowIntroH)
    blocks[DetailSkeletonBlock.TitleRow] = SkeletonRect(huge, titleTop, contentWidth, titleRowH)
    /**
     * Takes the intro width and one gap from the content width, plus the score width and a second
     * gap only when a score is shown. For example, 984 − 120 − 24 − (150 + 24) gives 666.
     */
    val titleTextWidth = (contentWidth - introWidth - titleRowGap -
        (if (scoreWidth > 0f) scoreWidth + titleRowGap else 0f))
        .coerceAtLeast(0f)
    /**
     * Centres the measured title height inside the row; this is returned as titleTextTop.
     */
    val titleTextTop = (titleRowH - titleTextHeight) / 2f + titleTop
    /**
     * The title bar is at most 20dp tall, is 60% of the free title width wide, and is centred
     * vertically in the row.
     */
    val titleBarH = minOf(dp(20f), titleLine)
    icons += SkeletonRect(
        huge, titleTop + (titleRowH - titleBarH) / 2f,
        titleTextWidth * 0.6f, titleBarH,
    )
    val contentRight = huge + contentWidth
    /**
     * The score ends just left of the intro block and its gap.
     */
    val scoreRight = contentRight - introWidth - titleRowGap
    /**
     * This is an absolute y, returned as scoreCenterY.
     */
    val titleRowCenterY = titleRowH / 2f + titleTop

    // 操作区
    val actionTop = titleTop + (titleRowH + massive)
    /**
     * Height is extraSmall, the icon, extraSmall, then the label line; there is no bottom padding.
     */
    val actionH = extraSmall * 2f + actionIcon + extraSmall + labelLargeLine
    blocks[DetailSkeletonBlock.ActionRow] = SkeletonRect(0f, actionTop, size, actionH)
    /**
     * Each label placeholder is 60% of the label line tall and 24dp wide, centred under its icon.
     */
    val rebuildingLabelH = labelLargeLine * 0.6f
    val rebuildingLabelW = dp(24f)
    /**
     * Four equal cells span the whole canvas, not the inset content, e.g. 1080 gives centres at
     * 135, 405, 675 and 945.
     */
    val cellWidth = size / 4f
    repeat(4) { i ->
        val cx = cellWidth * i + cellWidth / 2f
        icons += SkeletonRect(cx - actionIcon / 2f, actionTop + extraSmall, actionIcon, actionIcon)
        icons += SkeletonRect(
            cx - rebuildingLabelW / 2f,
            actionTop + extraSmall + actionIcon + extraSmall + (labelLargeLine - rebuildingLabelH) / 2f,
            rebuildingLabelW, rebuildingLabelH,
        )
    }

    // 选集区：标题条 + 一排水平芯片
    val selTop = actionTop + (actionH + massive)
    /**
     * The selector title fits the tallest of the body line, the label line and the arrow icon.
     */
    val selTitleH = maxOf(bodyLargeLine, labelLargeLine, arrowIcon)
    val selTitleIconH = minOf(dp(16f), selTitleH)
    blocks[DetailSkeletonBlock.SelectorTitle] = SkeletonRect(huge, selTop, contentWidth, selTitleH)
    /**
     * A 32dp bar at most 16dp tall, then a 56×12dp bar after a medium gap, both centred
     * vertically.
     */
    icons += SkeletonRect(huge, selTop + (selTitleH - selTitleIconH) / 2f, dp(32f), selTitleIconH)
    icons += SkeletonRect(
        huge + dp(32f) + medium, selTop + (selTitleH - dp(12f)) / 2f,
        dp(56f), dp(12f),
    )

    val rowTop = selTop + (selTitleH + huge)
    /**
     * The chip row is at least chipMin tall, or taller if small padding on both sides plus a body
     * line needs more.
     */
    val rowH = maxOf(chipMin, 2f * small + bodyLargeLine)
    blocks[DetailSkeletonBlock.EpisodeRow] = SkeletonRect(huge, rowTop, contentWidth, rowH)
    var cx = huge
    /**
     * Adds chips while a chip's right edge stays within the content, with 0.5px of slack for float
     * error. With huge 48, chip 144 and gap 24, the chips start at 48, 216, …, 888 and end exactly
     * at 1032, giving six chips. No chip is added when the content is narrower than chipMin.
     */
    while (cx + chipMin <= contentRight + 0.5f) {
        icons += SkeletonRect(cx, rowTop, chipMin, rowH)
        cx += chipMin + mediumLarge
    }

    // 推荐区
    val recTop = rowTop + (rowH + massive)
    val recTitleH = maxOf(rankTitleBar, bodyLargeLine)
    blocks[DetailSkeletonBlock.RecommendTitle] = SkeletonRect(huge, recTop, contentWidth, recTitleH)
    /**
     * A 72×16dp bar, centred vertically in the recommend title.
     */
    icons += SkeletonRect(
        huge, recTop + (recTitleH - dp(16f)) / 2f,
        dp(72f), dp(16f),
    )

    val gridTop = recTop + (recTitleH + large)
    // 推荐网格：两行卡片，每张卡片为封面 + 一条标题占位
    val gridColumns = calculateFilmGridColumns((contentWidth / density).toInt())
    /**
     * Gaps go only between columns, e.g. (984 − 2 × 24) / 3 gives 312.
     */
    val gridItemWidth = (contentWidth - (gridColumns - 1) * medium) / gridColumns
    /**
     * Covers are 3:4 portrait, so a width of 312 gives a height of 416.
     */
    val gridItemHeight = gridItemWidth / 0.75f
    /**
     * One card row holds extraSmall, the cover and two text lines.
     */
    val recRowStep = extraSmall + gridItemHeight + bodyMediumLine + labelLargeLine
    val gridRects = mutableListOf<SkeletonRect>()
    var itemTop = gridTop
    repeat(2) { row ->
        repeat(gridColumns) { col ->
            val ix = col * (gridItemWidth + medium) + huge
            gridRects += SkeletonRect(ix, itemTop, gridItemWidth, gridItemHeight)
            // The title placeholder is 70% of the card width and 10dp tall, centred in the
            // bodyMedium line under the cover.
            gridRects += SkeletonRect(
                ix,
                itemTop + gridItemHeight + extraSmall + (bodyMediumLine - dp(10f)) / 2f,
                gridItemWidth * 0.7f, dp(10f),
            )
        }
        // Only the first row adds a huge gap, so itemTop ends at the bottom of the second row and
        // gives the grid block its height.
        itemTop += recRowStep + if (row < 1) huge else 0f
    }
    blocks[DetailSkeletonBlock.RecommendGrid] = SkeletonRect(huge, gridTop, contentWidth, itemTop - gridTop)
    /**
     * The grid rects appear both in pieces and in recommendCards.
     */
    icons += gridRects

    /**
     * The title row's centre is passed as scoreCenterY.
     */
    DetailSkeletonLayout(blocks, icons, titleTextTop, titleTextWidth, titleRowCenterY, scoreRight, gridRects)
}

/**
 * Converts dp without rounding, unlike px in rememberDetailSkeletonSpec, which rounds to whole
 * pixels.
 */
private fun DetailSkeletonSpec.dp(value: Float): Float = value * density

/** 按当前密度、主题与文本实测结果生成骨架所需的几何量（像素）。 */
@Composable
internal fun rememberDetailSkeletonSpec(
    measurer: TextMeasurer,
    maxWidth: Dp,
    title: String?,
    score: String?,
): DetailSkeletonSpec {
    val density = LocalDensity.current
    val paddings = MyukoTheme.paddings
    val typography = MyukoTheme.typography
    // The spec is recomputed whenever the measurer, density, theme, width, title or score changes.
    return remember(measurer, density, paddings, typography, maxWidth, title, score) {
        // roundToPx rounds, so every padding and size is a whole pixel count.
        fun px(value: Dp): Float = with(density) { value.roundToPx().toFloat() }

        // 单行文本高度
        fun line(style: TextStyle): Float =
            measurer.measure("占0", style, softWrap = false, maxLines = 1).size.height.toFloat()

        // Tab 行使用自己的密度测量单行高度
        fun tabLine(tabDensity: Density, style: TextStyle): Float =
            measurer.measure("占0", style, softWrap = false, maxLines = 1, density = tabDensity)
                .size.height.toFloat()

        // Measures one line of real text with no wrapping.
        fun textHeight(text: String, style: TextStyle): Float =
            measurer.measure(text, style, softWrap = false, maxLines = 1).size.height.toFloat()

        fun textWidth(text: String, style: TextStyle): Float =
            measurer.measure(text, style, softWrap = false, maxLines = 1).size.width.toFloat()

        val sizes = DetailBlockSizes
        // The tab row has its own density, and tabLine measures with it.
        val tabDensity = sizes.tabRowDensity(density)
        // The gap depends on the font scale.
        val titleRowGap = px(sizes.titleRowGap(paddings.medium, density.fontScale))
        // A blank score counts as no score for width.
        val scoreText = score?.takeUnless { it.isBlank() }
        val scoreWidth = if (scoreText != null) {
            // The score width is the icon, the icon gap and the measured text.
            px(sizes.scoreIcon) + px(sizes.scoreIconGap) + textWidth(scoreText, typography.bodyLarge)
        } else {
            0f
        }
        val introWidth = textWidth("简介", typography.labelLarge) + px(sizes.arrowIcon)
        // A null score still reserves a body line or the icon height, a blank score reserves
        // nothing, and a score is measured against the icon.
        val scoreRowH = when {
            score == null -> maxOf(line(typography.bodyLarge), px(sizes.scoreIcon))
            score.isBlank() -> 0f
            else -> maxOf(textHeight(score, typography.bodyLarge), px(sizes.scoreIcon))
        }
        val introRowH = maxOf(textHeight("简介", typography.labelLarge), px(sizes.arrowIcon))
        val titleLine = line(typography.titleMedium)
        // 标题可用宽度：去掉两侧边距、简介与评分
        val titleMaxWidth = (with(density) { maxWidth.toPx() } - 2 * px(paddings.huge) - introWidth -
            titleRowGap - (if (scoreWidth > 0f) scoreWidth + titleRowGap else 0f)).coerceAtLeast(1f)
        val titleText = title?.takeUnless { it.isBlank() }
        // The title is measured within the free width on one line; a null or blank title falls
        // back to the sample line height.
        val titleHeight = if (titleText != null) {
            measurer.measure(
                titleText,
                typography.titleMedium,
                maxLines = 1,
                constraints = Constraints(maxWidth = ceil(titleMaxWidth).toInt()),
            ).size.height.toFloat()
        } else {
            titleLine
        }
        // Arguments are positional and must follow the field order of DetailSkeletonSpec; swapping
        // two Floats still compiles.
        DetailSkeletonSpec(
            px(paddings.extraSmall),
            px(paddings.small),
            px(paddings.medium),
            px(paddings.mediumLarge),
            px(paddings.large),
            px(paddings.huge),
            px(paddings.giant),
            px(paddings.massive),
            line(typography.bodyLarge),
            line(typography.labelLarge),
            line(typography.bodyMedium),
            line(typography.bodySmall),
            titleLine,
            titleHeight,
            scoreWidth,
            introWidth,
            px(sizes.actionIconSize(density.fontScale)),
            px(sizes.scoreIcon),
            px(sizes.arrowIcon),
            px(sizes.episodeChipMin),
            px(sizes.danmakuIcon),
            px(sizes.tabDivider),
            px(sizes.rankTitleBar),
            density.density,
            tabLine(tabDensity, typography.bodyLarge),
            tabLine(tabDensity, typography.bodySmall),
            titleRowGap,
            px(sizes.tabDividerBox),
            scoreRowH,
            introRowH,
        )
    }
}
