/*
 * Draws the placeholder for an opening episode detail screen as one cached canvas drawing instead
 * of a tree of composables. EpisodeEnterSkeleton measures all text and episode chips ahead of time
 * in remembered blocks. A drawWithCache block then turns the rects from detailSkeletonLayout into
 * outlines once per cache build, and onDrawBehind only issues draw calls, passing the remaining
 * work to drawEnterChrome, drawEnterInfoBlocks and drawPlacedEnterChips. With showComments set it
 * draws only plain block pieces; otherwise it draws the full chrome, and given recommendations,
 * EnterRecommendSnapshotLayout lays real cards over the grid rect from the same layout.
 * enterEpisodeRow and enterSelectorStatusText build the episode inputs from a first-frame
 * snapshot.
 */
package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.SkeletonColors
import com.yy.myuko.shared.data.video.local.DetailFirstFrame
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowRightSmall
import com.yy.myuko.shared.presentation.res.icon.Collection1
import com.yy.myuko.shared.presentation.res.icon.DanmakuOff
import com.yy.myuko.shared.presentation.res.icon.DanmakuOn
import com.yy.myuko.shared.presentation.res.icon.Download
import com.yy.myuko.shared.presentation.res.icon.Feedback
import com.yy.myuko.shared.presentation.res.icon.Like
import com.yy.myuko.shared.presentation.res.icon.Rating
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeNameMockDebug
import com.yy.myuko.shared.presentation.screen.episode.model.VideoDetailUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.episodeLabelOrFallback
import com.yy.myuko.shared.presentation.screen.episode.player.panel.AudioWaveDefaults
import com.yy.myuko.shared.presentation.screen.episode.player.panel.audioWaveRowGeometry
import com.yy.myuko.shared.presentation.screen.episode.player.panel.drawAudioWaveBarRow
import com.yy.myuko.shared.presentation.screen.episode.widget.RecommendationsSnapshotCards
import com.yy.myuko.shared.presentation.screen.episode.widget.TabBarMetrics
import com.yy.myuko.shared.presentation.screen.episode.widget.computeTabBarMetrics
import com.yy.myuko.shared.presentation.screen.episode.widget.CountBadgeShape
import com.yy.myuko.shared.presentation.screen.episode.widget.countBadgeTextColor
import com.yy.myuko.shared.presentation.screen.episode.widget.countBadgeTextStyle
import com.yy.myuko.shared.presentation.screen.episode.widget.CountBadgeVerticalPadding
import com.yy.myuko.shared.presentation.screen.episode.widget.danmakuControlContentColor
import com.yy.myuko.shared.presentation.screen.episode.widget.danmakuControlTickColor
import com.yy.myuko.shared.presentation.screen.episode.widget.episodeSelectorActionText
import com.yy.myuko.shared.presentation.screen.episode.widget.formatActionCount
import com.yy.myuko.shared.presentation.screen.episode.widget.formatTabCount
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberSystemAnimationsEnabled
import com.yy.myuko.shared.presentation.screen.episode.widget.TabCountSpacing
import com.yy.myuko.shared.presentation.screen.episode.widget.tabCountStartValue
import com.yy.myuko.shared.presentation.screen.episode.widget.TabGroupSpacing
import com.yy.myuko.shared.presentation.screen.episode.widget.TabIndicatorDetachThreshold
import com.yy.myuko.shared.presentation.screen.episode.widget.TabIndicatorTextGap
import com.yy.myuko.shared.presentation.screen.episode.widget.tabIndicatorTop
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Puts the real recommendation cards on top of the drawn skeleton, at the exact rect the skeleton
 * reserves for its recommendation grid. The position is worked out with the same steps the draw
 * cache uses: tab metrics for the width minus two huge insets, the danmaku row height, then
 * detailSkeletonLayout. If either side changes how it derives the layout, the cards and the drawn
 * grid will no longer line up.
 */
@Composable
private fun EnterRecommendSnapshotLayout(
    modifier: Modifier,
    skeletonModifier: Modifier,
    recommendations: List<FilmUiModel>,
    chrome: EnterChrome,
    spec: DetailSkeletonSpec,
) {
    // The content order matters: measurables[0] is the skeleton spacer and measurables[1] is the
    // card list, and the measure block reads them by those indices.
    Layout(
        content = {
            Spacer(skeletonModifier)
            RecommendationsSnapshotCards(recommendations)
        },
        modifier = modifier.fillMaxSize().clipToBounds(),
    ) { measurables, constraints ->
        val skeletonPlaceable = measurables[0].measure(constraints)
        // The skeleton is measured with the incoming constraints first, so its width becomes the
        // one width that both the tab metrics and the grid rect depend on.
        val width = skeletonPlaceable.width
        // Extra row height when the danmaku pill sits on its own row.
        val danmakuRowHeight = if (chrome.tabMetrics(width - 2 * spec.huge).plan.danmakuOnOwnRow) {
            chrome.danmakuPillHeight
        } else {
            0f
        }
        // getValue throws NoSuchElementException if the layout has no RecommendGrid entry, so the
        // layout must always include that block.
        val gridRect = detailSkeletonLayout(spec, width.toFloat(), danmakuRowHeight)
            .rows
            .getValue(DetailSkeletonBlock.RecommendGrid)
        // The grid width is rounded to whole pixels and floored at zero, because Constraints take
        // ints and reject negative sizes. For example, a grid of 1031.6 px gives fixed cards 1032
        // px wide.
        val cardsWidth = gridRect.w.roundToInt().coerceAtLeast(0)
        // Only the width is fixed (min = max = cardsWidth), and the height keeps its default
        // unbounded maximum, so the cards may grow taller than the grid. The clipToBounds on the
        // Layout cuts off anything that extends past the skeleton.
        val cardsPlaceable = measurables[1].measure(
            Constraints(
                minWidth = cardsWidth,
                maxWidth = cardsWidth,
            ),
        )
        // The layout takes the skeleton's full size, so the cards never change the size of the
        // whole placeholder.
        layout(width, skeletonPlaceable.height) {
            skeletonPlaceable.place(0, 0)
            // The grid rect's float x and y are rounded to the nearest pixel, matching how the
            // width was rounded above.
            cardsPlaceable.place(gridRect.x.roundToInt(), gridRect.y.roundToInt())
        }
    }
}

/**
 * Entry point for the placeholder. maxWidthPx is a Dp despite its name: titleTextMaxWidth turns it
 * into pixels by multiplying its value by the spec density. showComments picks the mode. When it
 * is true, enterChrome is null and only the layout pieces and intro block are drawn. When it is
 * false, the tab bar, actions, selector, episode chips and, if showReviews is set, recommendation
 * cards are drawn. Every other input only changes what the chrome contains.
 */
@Composable
fun EpisodeEnterSkeleton(
    maxWidthPx: Dp,
    modifier: Modifier = Modifier,
    titleText: String? = null,
    subtitleText: String? = null,
    showComments: Boolean = false,
    showReviews: Boolean = false,
    hasCommentTab: Boolean = true,
    hasReviewTab: Boolean = true,
    showSelector: Boolean = true,
    danmakuEnabled: Boolean = true,
    commentCount: Int? = null,
    reviewCount: Int? = null,
    likeCount: Int? = null,
    collectionCount: Int? = null,
    episodeRow: EnterEpisodeRow? = null,
    selectorSubtitleText: String? = null,
    recommendations: List<FilmUiModel>? = null,
) {
    // One block colour for all placeholder shapes, chosen from whether the resolved theme is dark.
    val block = SkeletonColors.block(LocalActualDarkMode.current == ActualDarkMode.Dark)
    // A cache size of zero makes the measurer skip its own layout cache. Results are reused only
    // through the remember blocks below.
    val textMeasurer = rememberTextMeasurer(cacheSize = 0)
    // The chrome exists only when showComments is false. Every chrome-dependent value below checks
    // enterChrome for null, and the non-null assertions inside the draw block depend on that same
    // check.
    val enterChrome =
        if (showComments) {
            null
        } else {
            rememberEnterChrome(
                textMeasurer = textMeasurer,
                hasCommentTab = hasCommentTab,
                hasReviewTab = hasReviewTab,
                showSelector = showSelector,
                danmakuEnabled = danmakuEnabled,
                commentCount = commentCount,
                reviewCount = reviewCount,
                likeCount = likeCount,
                collectionCount = collectionCount,
            )
        }
    // The rating painter and its warning tint are used only for the subtitle (score) line, which
    // is drawn only when subtitleText is not blank.
    val ratingPainter = rememberVectorPainter(AppIcons.Rating)
    val warningTint = ColorFilter.tint(MyukoTheme.colorScheme.warningColor)
    val titleStyle = MyukoTheme.typography.titleMedium
    val subtitleStyle = MyukoTheme.typography.bodyLarge.copy(color = MyukoTheme.colorScheme.warningColor)
    // The spec holds the pixel sizes every rect is built from, and it depends on the title and
    // subtitle texts, so a text change can move the whole layout.
    val detailSpec = rememberDetailSkeletonSpec(
        textMeasurer,
        maxWidthPx,
        titleText,
        subtitleText,
    )
    // A blank or null title gives no layout, and the drawing then falls back to the fourth layout
    // piece or a placeholder title block. The title is cut to one line within titleTextMaxWidth.
    // ceil stops rounding from taking away a pixel, and the floor of 1 px keeps the constraint
    // positive when the insets alone exceed the width.
    val titleTextLayout = remember(titleText, titleStyle, detailSpec) {
        titleText
            ?.takeIf { it.isNotBlank() }
            ?.let { text ->
                textMeasurer.measure(
                    text = text,
                    style = titleStyle,
                    overflow = DetailBlockSizes.titleOverflow,
                    maxLines = 1,
                    constraints = Constraints(
                        maxWidth = ceil(titleTextMaxWidth(detailSpec, maxWidthPx).coerceAtLeast(1f)).toInt(),
                    ),
                )
            }
    }
    // The subtitle is measured on one unwrapped line with no width limit. It is placed
    // right-aligned to the score edge, so a long subtitle grows leftward until it is clamped at
    // the title row's left edge.
    val subtitleTextLayout = remember(subtitleText, subtitleStyle) {
        subtitleText
            ?.takeIf { it.isNotBlank() }
            ?.let { text ->
                textMeasurer.measure(text = text, style = subtitleStyle, softWrap = false, maxLines = 1)
            }
    }
    val blockShape = MyukoTheme.shapes.smallMedium
    val selectorStyle = MyukoTheme.typography.labelLarge.copy(
        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
    )
    // Keyed on whether the chrome exists, because the text is measured only in chrome mode. Unlike
    // the title, this check rejects only empty text, not whitespace-only text.
    val selectorPillLayout = remember(selectorSubtitleText, selectorStyle, enterChrome != null) {
        selectorSubtitleText
            ?.takeIf { enterChrome != null && it.isNotEmpty() }
            ?.let { text ->
                textMeasurer.measure(text = text, style = selectorStyle, softWrap = false, maxLines = 1)
            }
    }
    // Chips are measured only for the chrome mode and only when a row was built from a snapshot.
    // When this is null, drawEnterInfoBlocks fills the episode row with same-width placeholder
    // chips instead.
    val episodeChips =
        if (enterChrome != null && episodeRow != null) {
            rememberEnterEpisodeChips(
                textMeasurer = textMeasurer,
                row = episodeRow,
                areaWidth = maxWidthPx,
            )
        } else {
            null
        }

    // The graphics layer gives the drawing its own layer. drawWithCache keeps the outlines and
    // layout computed in its block until the cache is rebuilt, for example on a size change, so
    // onDrawBehind does nothing but issue draw calls.
    val skeletonModifier = Modifier
        .fillMaxSize()
        .clipToBounds()
        .testTag("episode_enter_skeleton")
        .graphicsLayer()
        .drawWithCache {
            // Pairs each rect with an outline of its size in the theme's block shape. The outline
            // is built at the origin, and the draw step moves it into place with translate.
            fun outlineOf(rect: SkeletonRect): Pair<SkeletonRect, Outline> =
                rect to blockShape.createOutline(Size(rect.w, rect.h), layoutDirection, this)

            // Counts cache rebuilds, so how often this block reruns can be observed from outside.
            EnterSkeletonDrawStats.cacheBuilds++
            val fullTabMetrics = if (enterChrome != null) {
                enterChrome.tabMetrics(size.width - 2 * detailSpec.huge)
            } else {
                null
            }
            // The non-null assertion holds because fullTabMetrics is built whenever enterChrome is
            // non-null, and && evaluates the left side first.
            val danmakuRowHeight = if (enterChrome != null && fullTabMetrics!!.plan.danmakuOnOwnRow) {
                enterChrome.danmakuPillHeight
            } else {
                0f
            }
            // The height is used below as a visibility cutoff: any block whose top y is at or
            // below it is skipped, because it would be clipped anyway.
            val layout = detailSkeletonLayout(detailSpec, size.width, danmakuRowHeight)
            val areaHeight = size.height
            val titleRow = layout.rows.getValue(DetailSkeletonBlock.TitleRow)
            // The fourth piece is left out when the title text is drawn in its place.
            val pieceOutlines: List<Pair<SkeletonRect, Outline>> = if (!showComments) {
                emptyList()
            } else {
                // Index 3 is the piece the real title text replaces, so it is dropped only when a
                // title layout exists. Pieces starting below the visible height are dropped as
                // well.
                layout.pieces
                    .filterIndexed { index, rect -> (index != 3 || titleTextLayout == null) && rect.y < areaHeight }
                    .map { outlineOf(it) }
            }
            // The intro block is 12 dp tall but never taller than the title row. For example, at
            // density 3 with a 30 px title row it is 30 px rather than 36 px. It is right-aligned
            // in the title row and centred on the score line.
            val introHeight = min(detailSpec.density * 12f, titleRow.h)
            val introRect = SkeletonRect(
                titleRow.x + titleRow.w - detailSpec.introWidth,
                layout.scoreCenterY - introHeight / 2,
                detailSpec.introWidth,
                introHeight,
            )
            // The plain intro block belongs to the showComments mode only. In chrome mode,
            // drawEnterInfoBlocks draws the intro label or its own placeholder in that spot.
            val introOutline = if (showComments && introRect.y < areaHeight) outlineOf(introRect) else null
            // Recommendation card placeholders need both the chrome and showReviews. When real
            // cards are laid out through EnterRecommendSnapshotLayout, these placeholders are
            // drawn underneath them.
            val recommendOutlines: List<Pair<SkeletonRect, Outline>> = if (enterChrome != null && showReviews) {
                layout.recommendCards
                    .filter { it.y < areaHeight }
                    .map { outlineOf(it) }
            } else {
                emptyList()
            }
            val tabRowWidth = layout.rows.getValue(DetailSkeletonBlock.TabRow).w
            // The full-width metrics are reused only when the tab row is exactly the canvas width.
            // A narrower tab row gets new metrics for its own width less the two insets, so tab
            // spacing and slots fit the row actually drawn.
            val tabMetrics = if (enterChrome != null) {
                if (tabRowWidth == size.width) {
                    fullTabMetrics!!
                } else {
                    enterChrome.tabMetrics(tabRowWidth - 2 * detailSpec.huge)
                }
            } else {
                null
            }
            // One chip outline of chipMin by row height, shared by every placeholder chip in the
            // episode row.
            val episodeOutline = if (enterChrome != null) {
                val episodeRowRect = layout.rows.getValue(DetailSkeletonBlock.EpisodeRow)
                enterChrome.chipShape.createOutline(
                    Size(detailSpec.chipMin, episodeRowRect.h),
                    layoutDirection,
                    this,
                )
            } else {
                null
            }
            // Measured chips get their x positions and outlines here, once per cache build,
            // because placement depends on the row width that only the layout knows.
            val placedChips = if (enterChrome != null) {
                episodeChips?.let {
                    placeEnterEpisodeChips(
                        it,
                        layout.rows.getValue(DetailSkeletonBlock.EpisodeRow),
                        enterChrome.chipShape,
                        this,
                    )
                }
            } else {
                null
            }
            // Parallel to chrome.tabBadges: a tab without a badge keeps a null at its index, so
            // drawEnterChrome can look both lists up with the tab index.
            val badgeOutlines = enterChrome?.tabBadges?.map { badge ->
                badge?.let { CountBadgeShape.createOutline(it.size, layoutDirection, this) }
            }
            // Draw order sets stacking: pieces, title, score line, intro, chrome, then info blocks
            // and recommendation placeholders, each drawn over the ones before.
            onDrawBehind {
                for ((rect, outline) in pieceOutlines) {
                    translate(left = rect.x, top = rect.y) {
                        drawOutline(outline, block)
                    }
                }
                // The clip runs from the title row's left edge to titleTextMaxWidth, so the title
                // cannot spill into the intro label, even with the overflow the text was measured
                // with.
                if (titleTextLayout != null && titleRow.y < areaHeight) {
                    clipRect(
                        left = titleRow.x,
                        top = titleRow.y,
                        right = titleRow.x + layout.titleTextMaxWidth,
                        bottom = titleRow.bottom,
                    ) {
                        drawText(titleTextLayout, topLeft = Offset(titleRow.x, layout.titleTextTop))
                    }
                }
                // The score line is shown only when subtitle text exists. The rating icon starts
                // scoreWidth before the score's right edge, and the text is right-aligned to that
                // edge.
                if (subtitleTextLayout != null && titleRow.y < areaHeight) {
                    // For example, with scoreRight 900, scoreWidth 150 and text 90 px wide, the
                    // icon sits at 750 and the text at 810. Both are clamped so they never start
                    // left of the title row.
                    val iconLeft = (layout.scoreRight - detailSpec.scoreWidth).coerceAtLeast(titleRow.x)
                    val iconTop = layout.scoreCenterY - detailSpec.scoreIcon / 2f
                    translate(left = iconLeft, top = iconTop) {
                        with(ratingPainter) {
                            draw(size = Size(detailSpec.scoreIcon, detailSpec.scoreIcon), colorFilter = warningTint)
                        }
                    }
                    // Right-aligns the text to scoreRight. A text wider than the space left is
                    // pinned at the row's left edge and then runs past scoreRight.
                    val textLeft = (layout.scoreRight - subtitleTextLayout.size.width).coerceAtLeast(titleRow.x)
                    val textTop = layout.scoreCenterY - subtitleTextLayout.size.height / 2f
                    drawText(subtitleTextLayout, topLeft = Offset(textLeft, textTop))
                }
                if (introOutline != null) {
                    val (rect, outline) = introOutline
                    translate(left = rect.x, top = rect.y) {
                        drawOutline(outline, block)
                    }
                }
                // The non-null assertions follow from enterChrome: tabMetrics, badgeOutlines and
                // episodeOutline are all built whenever the chrome exists.
                if (enterChrome != null) {
                    drawEnterChrome(
                        chrome = enterChrome,
                        metrics = tabMetrics!!,
                        badgeOutlines = badgeOutlines!!,
                        layout = layout,
                        spec = detailSpec,
                        topAreaHeight = areaHeight,
                    )
                    drawEnterInfoBlocks(
                        chrome = enterChrome,
                        metrics = tabMetrics,
                        chipOutline = episodeOutline!!,
                        layout = layout,
                        spec = detailSpec,
                        topAreaHeight = areaHeight,
                        block = block,
                        hasTitleText = titleTextLayout != null,
                        placedChips = placedChips,
                        selectorPillLayout = selectorPillLayout,
                    )
                    // Recommendation placeholders are drawn last, so they sit above the other
                    // chrome wherever they overlap.
                    for ((rect, outline) in recommendOutlines) {
                        translate(left = rect.x, top = rect.y) {
                            drawOutline(outline, block)
                        }
                    }
                }
            }
        }

    // Real cards are shown only in chrome mode and only for a non-empty list. An empty list falls
    // back to the plain skeleton.
    val snapshotRecommendations = recommendations?.takeIf { it.isNotEmpty() && enterChrome != null }
    // In this branch the caller's modifier goes to the outer Layout and the skeleton modifier to
    // its first child. In the else branch, both are chained on one Spacer.
    if (snapshotRecommendations != null && enterChrome != null) {
        EnterRecommendSnapshotLayout(
            modifier = modifier,
            skeletonModifier = skeletonModifier,
            recommendations = snapshotRecommendations,
            chrome = enterChrome,
            spec = detailSpec,
        )
    } else {
        Spacer(modifier.then(skeletonModifier))
    }
}

/**
 * Draws the text parts of the chrome: tab labels with the first tab's indicator and count badges,
 * the divider under the tab bar, the action row, the selector title and the recommendation title.
 * Each row below the tab bar is drawn only if its top lies above topAreaHeight. The tab bar itself
 * is always drawn.
 */
private fun DrawScope.drawEnterChrome(
    chrome: EnterChrome,
    metrics: TabBarMetrics,
    badgeOutlines: List<Outline?>,
    layout: DetailSkeletonLayout,
    spec: DetailSkeletonSpec,
    topAreaHeight: Float,
) {
    // A corner radius of one dp, used for the indicator and the rank bar.
    val cornerRadius = CornerRadius(spec.density, spec.density)
    val tabRow = layout.rows.getValue(DetailSkeletonBlock.TabRow)
    // Tabs start one huge inset from the left and are laid out left to right by moving tabLeft
    // forward.
    var tabLeft = spec.huge
    // The label band height: on its own row it is the fixed tabLabelLine; otherwise it is the tab
    // row less medium padding above and below and the divider box. Labels are centred inside this
    // band.
    val labelLine = if (metrics.plan.danmakuOnOwnRow) {
        spec.tabLabelLine
    } else {
        tabRow.h - 2 * spec.medium - spec.tabDividerBox
    }
    // Tab spacing comes from the metrics plan in Dp and is turned into pixels with the chrome's
    // density.
    val tabSpacing = with(chrome.density) { metrics.plan.tabSpacing.toPx() }
    // One trailing width per tab, in the same order as chrome.tabs. Index 0 is always 0 because
    // the first tab has no count slot.
    val trailing = chrome.tabTrailing(metrics)
    chrome.tabs.forEachIndexed { index, tab ->
        val labelTop = spec.medium + (labelLine - tab.size.height) / 2f
        drawText(tab, topLeft = Offset(tabLeft, labelTop))
        // Only the first tab gets the indicator, since the skeleton always shows that tab as
        // selected.
        if (index == 0) {
            val dividerTop = tabRow.bottom - spec.tabDividerBox
            // tabIndicatorTop gets the gap between the label's bottom and the divider, and returns
            // an offset from the divider's top. The indicator is centred under the label by width.
            val indicatorTop = dividerTop + tabIndicatorTop(
                dividerTop - (tab.size.height + labelTop),
                chrome.indicatorLift,
                chrome.indicatorHeight,
                with(chrome.density) { TabIndicatorDetachThreshold.toPx() },
                with(chrome.density) { TabIndicatorTextGap.toPx() },
            )
            drawRoundRect(
                color = chrome.indicatorColor,
                topLeft = Offset((tab.size.width - chrome.indicatorWidth) / 2f + tabLeft, indicatorTop),
                size = Size(chrome.indicatorWidth, chrome.indicatorHeight),
                cornerRadius = cornerRadius,
            )
        }
        // getOrNull keeps a short badge list from throwing. A badge is drawn only when the metrics
        // gave its tab a trailing slot wider than zero, so a slot the plan dropped hides the count
        // even when one exists.
        val badge = chrome.tabBadges.getOrNull(index)
        val badgeOutline = badgeOutlines.getOrNull(index)
        if (badge != null && badgeOutline != null && trailing.getOrElse(index) { 0f } > 0f) {
            // The badge starts countSpacing after the label's right edge and shares the label's
            // top. Its text offset is the padding stored when the badge was measured.
            val badgeLeft = tab.size.width + tabLeft + chrome.countSpacing
            translate(left = badgeLeft, top = labelTop) {
                drawOutline(badgeOutline, chrome.badgeBackground)
                drawText(badge.text, topLeft = badge.textOffset)
            }
        }
        // Moves to the next tab. For example, tabLeft 48, label 96 px, trailing slot 60 px and
        // spacing 60 px give a next tab at 264.
        tabLeft += tab.size.width + trailing.getOrElse(index) { 0f } + tabSpacing
    }
    // The divider spans the whole tab row width and sits at the top of the divider box at the
    // row's bottom.
    drawRect(
        color = chrome.dividerColor,
        topLeft = Offset(0f, tabRow.bottom - spec.tabDividerBox),
        size = Size(tabRow.w, spec.tabDivider),
    )

    val actionRow = layout.rows.getValue(DetailSkeletonBlock.ActionRow)
    // The action row is split into equal slots, one per action, and each icon and label is centred
    // in its slot. The non-empty check keeps the slot division defined.
    if (actionRow.y < topAreaHeight && chrome.actions.isNotEmpty()) {
        // For example, a 1000 px row with four actions gives 250 px slots, centred at 125, 375,
        // 625 and 875 past the row's x.
        val slotWidth = actionRow.w / chrome.actions.size
        val iconTop = actionRow.y + spec.extraSmall
        // The label band starts one extraSmall gap below the icon, and each label is centred
        // vertically in a labelLarge line height.
        val labelTop = spec.actionIcon + iconTop + spec.extraSmall
        chrome.actions.forEachIndexed { index, (painter, label) ->
            val centerX = actionRow.x + index * slotWidth + slotWidth / 2f
            val iconLeft = centerX - spec.actionIcon / 2f
            translate(left = iconLeft, top = iconTop) {
                with(painter) {
                    draw(
                        size = Size(spec.actionIcon, spec.actionIcon),
                        colorFilter = ColorFilter.tint(chrome.iconColor),
                    )
                }
            }
            drawText(
                label,
                topLeft = Offset(
                    centerX - label.size.width / 2f,
                    (spec.labelLargeLine - label.size.height) / 2f + labelTop,
                ),
            )
        }
    }

    val selectorTitle = layout.rows.getValue(DetailSkeletonBlock.SelectorTitle)
    if (selectorTitle.y < topAreaHeight) {
        drawText(
            chrome.selectorLabel,
            topLeft = Offset(
                selectorTitle.x,
                selectorTitle.y + (selectorTitle.h - chrome.selectorLabel.size.height) / 2f,
            ),
        )
    }

    // The rank bar is vertically centred in the title row, and the rank label follows it after one
    // extraSmall gap.
    val recommendTitle = layout.rows.getValue(DetailSkeletonBlock.RecommendTitle)
    if (recommendTitle.y < topAreaHeight) {
        drawRoundRect(
            color = chrome.rankBarColor,
            topLeft = Offset(
                recommendTitle.x,
                recommendTitle.y + (recommendTitle.h - spec.rankTitleBar) / 2f,
            ),
            size = Size(chrome.rankBarWidth, spec.rankTitleBar),
            cornerRadius = cornerRadius,
        )
        drawText(
            chrome.rankLabel,
            topLeft = Offset(
                recommendTitle.x + chrome.rankBarWidth + spec.extraSmall,
                recommendTitle.y + (recommendTitle.h - chrome.rankLabel.size.height) / 2f,
            ),
        )
    }
}

/**
 * Draws the rest of the chrome: the danmaku pill in the tab bar, the intro label or title
 * placeholders, the selector text or its placeholder, and the episode chips. Measured chips are
 * drawn when given; otherwise placeholder chips fill the row. The pill is drawn whatever
 * topAreaHeight is, since it sits in the tab bar at the top.
 */
private fun DrawScope.drawEnterInfoBlocks(
    chrome: EnterChrome,
    metrics: TabBarMetrics,
    chipOutline: Outline,
    layout: DetailSkeletonLayout,
    spec: DetailSkeletonSpec,
    topAreaHeight: Float,
    block: Color,
    hasTitleText: Boolean,
    placedChips: PlacedEnterChips?,
    selectorPillLayout: TextLayoutResult?,
) {
    // Placeholder blocks here use a 6 dp corner radius, unlike the 1 dp bars in drawEnterChrome.
    val blockRadius = CornerRadius(spec.density * 6f, spec.density * 6f)
    val tabRow = layout.rows.getValue(DetailSkeletonBlock.TabRow)
    // Always the shared-row label band. When the pill sits on its own row, pillTop does not use
    // this value.
    val labelLine = tabRow.h - 2 * spec.medium - spec.tabDividerBox
    val pillWidth = with(chrome.density) { metrics.danmakuControlWidth.toPx() }
    // On its own row, the pill sits below the tab labels after a medium gap. Otherwise it is
    // centred in the label band next to the tabs.
    val pillTop = if (metrics.plan.danmakuOnOwnRow) {
        spec.medium + spec.tabLabelLine + spec.medium
    } else {
        (labelLine - chrome.danmakuPillHeight) / 2f + spec.medium
    }
    // The pill is right-aligned one huge inset from the tab row's end, and its corner radius is
    // half its height, giving fully round ends.
    drawRoundRect(
        color = chrome.chipColor,
        topLeft = Offset(tabRow.w - spec.huge - pillWidth, pillTop),
        size = Size(pillWidth, chrome.danmakuPillHeight),
        cornerRadius = CornerRadius(chrome.danmakuPillHeight / 2f, chrome.danmakuPillHeight / 2f),
    )
    val pillLeft = tabRow.w - spec.huge - pillWidth
    val pillRight = pillWidth + pillLeft
    // The icon sits at the pill's right end, inset by the end padding, and is centred vertically.
    val iconLeft = pillRight - chrome.danmakuPillEndPadding - chrome.danmakuIconSize
    val iconTop = (chrome.danmakuPillHeight - chrome.danmakuIconSize) / 2f + pillTop
    translate(left = iconLeft, top = iconTop) {
        with(chrome.danmakuIcon) {
            draw(size = Size(chrome.danmakuIconSize, chrome.danmakuIconSize))
        }
    }
    // The metrics plan names the label it chose as a string. Matching it against the long text
    // picks the long layout, and any other value picks the short one. Both layouts are null when
    // danmaku is disabled, which leaves out the label and divider.
    val danmakuLabel = if (metrics.plan.danmakuLabel == "点我发弹幕") {
        chrome.danmakuLabelLong
    } else {
        chrome.danmakuLabelShort
    }
    if (danmakuLabel != null) {
        // labelRight equals the icon's left edge. The thin divider sits one inner spacing left of
        // it, between label and icon.
        val labelRight = pillRight - chrome.danmakuPillEndPadding - chrome.danmakuIconSize
        val labelLeft = pillLeft + chrome.danmakuPillEndPadding
        val labelTop = (chrome.danmakuPillHeight - danmakuLabel.size.height) / 2f + pillTop
        drawText(danmakuLabel, topLeft = Offset(labelLeft, labelTop))
        drawRect(
            color = chrome.danmakuDividerColor,
            topLeft = Offset(
                labelRight - chrome.danmakuInnerSpacing - chrome.danmakuDividerWidth,
                pillTop + (chrome.danmakuPillHeight - chrome.danmakuDividerHeight) / 2f,
            ),
            size = Size(chrome.danmakuDividerWidth, chrome.danmakuDividerHeight),
        )
    }

    val titleRow = layout.rows.getValue(DetailSkeletonBlock.TitleRow)
    if (titleRow.y < topAreaHeight) {
        // With a real title, the intro label and arrow sit where the intro block would be,
        // starting introWidth before the row's end. Without one, placeholder blocks stand in for
        // both the title and the intro.
        if (hasTitleText) {
            val introLeft = titleRow.x + titleRow.w - spec.introWidth
            val introLabel = chrome.introLabel
            drawText(
                introLabel,
                topLeft = Offset(introLeft, layout.scoreCenterY - introLabel.size.height / 2f),
            )
            val arrowLeft = introLeft + introLabel.size.width
            val arrowTop = layout.scoreCenterY - spec.arrowIcon / 2f
            translate(left = arrowLeft, top = arrowTop) {
                with(chrome.introArrow) {
                    draw(
                        size = Size(spec.arrowIcon, spec.arrowIcon),
                        colorFilter = ColorFilter.tint(chrome.secondaryColor),
                    )
                }
            }
        } else {
            // The title placeholder is 20 dp tall and 40% of the row width. The intro placeholder
            // is 56 by 16 dp and right-aligned. Both are centred on the score line.
            val titleHeight = spec.density * 20f
            drawRoundRect(
                color = block,
                topLeft = Offset(titleRow.x, layout.scoreCenterY - titleHeight / 2f),
                size = Size(titleRow.w * 0.4f, titleHeight),
                cornerRadius = blockRadius,
            )
            val introWidth = spec.density * 56f
            val introHeight = spec.density * 16f
            drawRoundRect(
                color = block,
                topLeft = Offset(titleRow.x + titleRow.w - introWidth, layout.scoreCenterY - introHeight / 2f),
                size = Size(introWidth, introHeight),
                cornerRadius = blockRadius,
            )
        }
    }

    val selectorTitle = layout.rows.getValue(DetailSkeletonBlock.SelectorTitle)
    // Selector status text follows the selector label after a medium gap, with the arrow just
    // after it. Without the text, a 56 by 12 dp block takes its place.
    if (selectorTitle.y < topAreaHeight && selectorPillLayout != null) {
        val textLeft = selectorTitle.x + chrome.selectorLabel.size.width + spec.medium
        val centerY = selectorTitle.y + selectorTitle.h / 2f
        drawText(
            selectorPillLayout,
            topLeft = Offset(textLeft, centerY - selectorPillLayout.size.height / 2f),
        )
        val arrowLeft = textLeft + selectorPillLayout.size.width
        val arrowTop = centerY - spec.arrowIcon / 2f
        translate(left = arrowLeft, top = arrowTop) {
            with(chrome.introArrow) {
                draw(
                    size = Size(spec.arrowIcon, spec.arrowIcon),
                    colorFilter = ColorFilter.tint(chrome.secondaryColor),
                )
            }
        }
    } else if (selectorTitle.y < topAreaHeight) {
        val pillHeight = spec.density * 12f
        drawRoundRect(
            color = block,
            topLeft = Offset(
                selectorTitle.x + chrome.selectorLabel.size.width + spec.medium,
                selectorTitle.y + (selectorTitle.h - pillHeight) / 2f,
            ),
            size = Size(spec.density * 56f, pillHeight),
            cornerRadius = blockRadius,
        )
    }

    val episodeRow = layout.rows.getValue(DetailSkeletonBlock.EpisodeRow)
    // Measured chips replace the placeholder row entirely; the return skips the placeholder loop.
    if (episodeRow.y < topAreaHeight && placedChips != null) {
        drawPlacedEnterChips(placedChips, episodeRow)
        return
    }
    if (episodeRow.y < topAreaHeight) {
        // Fill the row with placeholder chips, allowing half a pixel of rounding slack.
        var x = episodeRow.x
        // For example, with a row at x 0 and width 1000, chipMin 300 and gap 36, chips are drawn
        // at 0, 336 and 672. The one at 1008 would end at 1308, so the loop stops.
        while (spec.chipMin + x <= episodeRow.x + episodeRow.w + 0.5f) {
            translate(left = x, top = episodeRow.y) {
                drawOutline(chipOutline, chrome.chipColor)
            }
            x += spec.chipMin + chrome.chipGap
        }
    }
}

/**
 * Draws measured episode chips at their precomputed x offsets, clipped to the episode row. Chips
 * lying wholly outside the row horizontally are skipped. The selected chip gets a tinted fill, a
 * border and a wave mark in its lower-left corner.
 */
private fun DrawScope.drawPlacedEnterChips(
    placed: PlacedEnterChips,
    rect: SkeletonRect,
) {
    val chips = placed.chips
    clipRect(
        left = rect.x,
        top = rect.y,
        right = rect.w + rect.x,
        bottom = rect.bottom,
    ) {
        // xs, outlines and borderOutlines are built by mapping chips.chips in order, so one index
        // reads the matching entry of each.
        chips.chips.forEachIndexed { index, chip ->
            val chipLeft = rect.x + placed.xs[index]
            // A chip is skipped when its right edge is at or left of the row start, or its left
            // edge at or past the row end. Chips that only partly overlap are drawn and clipped.
            if (chip.width + chipLeft <= rect.x || chipLeft >= rect.x + rect.w) return@forEachIndexed
            translate(left = chipLeft, top = rect.y) {
                if (chip.selected) {
                    drawOutline(outline = placed.outlines[index], color = chips.selectedBg)
                    // The border outline is built one stroke width smaller, and moving it in by
                    // half the stroke keeps the whole stroke inside the chip's filled bounds.
                    val borderWidth = chips.borderWidth
                    val borderInset = borderWidth / 2f
                    translate(left = borderInset, top = borderInset) {
                        drawOutline(
                            outline = placed.borderOutlines[index]!!,
                            color = chips.selectedBorder,
                            style = Stroke(width = borderWidth),
                        )
                    }
                } else {
                    drawOutline(outline = placed.outlines[index], color = chips.normalBg)
                }
                // The label is centred in the chip both ways, using the chip width and row height.
                drawText(
                    textLayoutResult = chip.text,
                    topLeft = Offset(
                        (chip.width - chip.text.size.width) / 2f,
                        (rect.h - chip.text.size.height) / 2f,
                    ),
                )
                val wave = chips.wave
                if (chip.selected && wave != null) {
                    // The wave box is anchored to the chip's bottom-left: its left is inset plus
                    // offsetX, and its bottom is inset above the chip's bottom.
                    val left = (wave.inset + wave.offsetX).toFloat()
                    val top = rect.h - wave.inset - wave.box
                    translate(left = left, top = top) {
                        drawAudioWaveBarRow(wave.geometry, wave.box, 0.25f, wave.color)
                    }
                }
            }
        }
    }
}

/**
 * Converts the wave's Dp sizes to whole pixels with roundToPx and builds the bar geometry for the
 * box from AudioWaveDefaults. Integer sizes keep the bars on exact pixel positions.
 */
fun enterChipWave(
    density: Density,
    offset: Dp,
    box: Dp,
    color: Color,
): EnterChipWave {
    val boxPx = with(density) { box.roundToPx() }
    return EnterChipWave(
        with(density) { offset.roundToPx() },
        boxPx,
        audioWaveRowGeometry(
            boxPx,
            with(density) { AudioWaveDefaults.barWidth.roundToPx() },
            with(density) { AudioWaveDefaults.barSpacing.roundToPx() },
            4,
        ),
        color,
    )
}

/**
 * Returns null unless the snapshot has a page and an episode list, and its player code matches the
 * requested player code (when one is given) and is one of the detail's players. An empty episode list
 * also gives null.
 */
fun enterEpisodeRow(
    snapshot: DetailFirstFrame?,
    initialPlayerCode: String?,
    initialEpisodeName: String?,
    initialEpisodeNum: Int?,
    resumeFromHistory: Boolean,
    history: FirstFrameHistory?,
): EnterEpisodeRow? {
    if (snapshot == null) return null
    val pageSnapshot = snapshot.page ?: return null
    val episodeSnapshot = pageSnapshot.episodes ?: return null
    if (initialPlayerCode != null && initialPlayerCode != episodeSnapshot.playerCode) return null
    if (pageSnapshot.detail.players.none { it.code == episodeSnapshot.playerCode }) return null
    // Episodes are sorted by number, so labels, the selected index and chip order all refer to
    // this sorted list rather than to the snapshot's order.
    val episodes = episodeSnapshot.episodes.sortedBy { it.episodeNum }
    if (episodes.isEmpty()) return null
    // The selected index is worked out over the sorted list from the explicit request, the last
    // watched numbers and, when resuming, the history.
    val selectedIndex = firstFrameEpisodeIndex(
        episodes,
        episodeSnapshot.playerCode,
        pageSnapshot.detail.defaultPlayerCode,
        initialPlayerCode,
        initialEpisodeName,
        initialEpisodeNum,
        lastWatchedSelection(snapshot.numbers),
        resumeFromHistory,
        history,
    )
    // The fallback runs twice: once on the raw name and again on whatever EpisodeNameMockDebug
    // returns, so every label passes through the fallback last.
    val labels = episodes.map { episode ->
        episodeLabelOrFallback(episode.episodeName, episode.episodeNum)
            .let { EpisodeNameMockDebug.apply(it, episode.episodeNum) }
            .let { episodeLabelOrFallback(it, episode.episodeNum) }
    }
    // The highest episode number, at least 1, is what the selector status text is worked out from.
    val latestEpisodeNum = episodes.maxOf { it.episodeNum }.coerceAtLeast(1)
    return EnterEpisodeRow(
        labels = labels,
        selectedIndex = selectedIndex,
        latestEpisodeNum = latestEpisodeNum,
    )
}

/**
 * Returns null when either the model or the episode row is missing. Otherwise it asks the model
 * for the status text of the latest episode and turns it into the selector action text.
 */
fun enterSelectorStatusText(
    model: VideoDetailUiModel?,
    episodeRow: EnterEpisodeRow?,
): String? {
    if (model == null || episodeRow == null) return null
    val completed = model.episodeStatusText(episodeRow.latestEpisodeNum)
    return episodeSelectorActionText(
        completed,
        episodeRow.latestEpisodeNum,
    )
}

/**
 * Gives each chip an x offset relative to the row's left and builds its outlines. The strip
 * normally starts with the selected chip at the row's left. When the strip reaches the last
 * episode, it shifts only far enough for the last chip to end at the row's right edge.
 */
private fun placeEnterEpisodeChips(
    chips: EnterEpisodeChips,
    rect: SkeletonRect,
    shape: Shape,
    density: Density,
): PlacedEnterChips {
    // The strip's full width is the sum of chip widths plus a gap between each neighbouring pair.
    // The floor at zero keeps an empty list from counting a negative gap.
    val totalWidth = chips.chips.sumOf { it.width.toDouble() }.toFloat() +
        chips.gap * (chips.chips.size - 1).coerceAtLeast(0)
    // The list position of the selected chip. If it is not found, position 0 is used and no shift
    // is applied.
    val targetIndex = chips.chips.indexOfFirst { it.index == chips.targetIndex }.coerceAtLeast(0)
    val targetOffset = chips.chips.take(targetIndex).sumOf { (it.width + chips.gap).toDouble() }.toFloat()
    // For example, five chips 200 px wide with 20 px gaps, the selected one at position 3 and a
    // 600 px row: total 1080 and target 660. reachesEnd gives min(660, 480) = 480, so xs are -480,
    // -260, -40, 180 and 400, and the last chip ends at 600.
    val x = -if (chips.reachesEnd) {
        minOf(targetOffset, (totalWidth - rect.w).coerceAtLeast(0f))
    } else {
        targetOffset
    }
    // A running cursor hands out each chip's start and then moves past its width and one gap.
    val xs = run {
        var cursor = x
        chips.chips.map { chip ->
            cursor.also { cursor += chip.width + chips.gap }
        }
    }
    val strokeWidthPx = chips.borderWidth
    // Outlines are built with LayoutDirection.Ltr whatever the layout direction is, matching the
    // left-to-right x offsets.
    return PlacedEnterChips(
        chips = chips,
        xs = xs,
        outlines = chips.chips.map { chip ->
            shape.createOutline(
                size = Size(chip.width, rect.h),
                layoutDirection = LayoutDirection.Ltr,
                density = density,
            )
        },
        borderOutlines = chips.chips.map { chip ->
            if (!chip.selected) return@map null
            // Border outlines are one stroke width smaller in each dimension, so that
            // drawPlacedEnterChips can move them in by half a stroke and keep the stroke inside
            // the chip.
            shape.createOutline(
                size = Size(
                    chip.width - strokeWidthPx,
                    rect.h - strokeWidthPx,
                ),
                layoutDirection = LayoutDirection.Ltr,
                density = density,
            )
        },
    )
}

/**
 * Every text layout and size the chrome needs is measured once and remembered, keyed on all
 * inputs. Tabs, badges and trailing slots are built under the same hasCommentTab and hasReviewTab
 * conditions, so their indices line up.
 */
@Composable
private fun rememberEnterChrome(
    textMeasurer: TextMeasurer,
    hasCommentTab: Boolean,
    hasReviewTab: Boolean,
    showSelector: Boolean,
    danmakuEnabled: Boolean,
    commentCount: Int?,
    reviewCount: Int?,
    likeCount: Int?,
    collectionCount: Int?,
): EnterChrome {
    // Everything read from the theme and locals here is also a key of the remember block below, so
    // a theme or density change rebuilds the chrome.
    val density = LocalDensity.current
    val paddings = MyukoTheme.paddings
    val typography = MyukoTheme.typography
    val colorScheme = MyukoTheme.colorScheme
    val primaryColor = colorScheme.textAndIconColorPrimary
    val likePainter = rememberVectorPainter(AppIcons.Like)
    val commentPainter = rememberVectorPainter(AppIcons.Feedback)
    val collectionPainter = rememberVectorPainter(AppIcons.Collection1)
    val downloadPainter = rememberVectorPainter(AppIcons.Download)
    val speedPainter = rememberVectorPainter(AppIcons.ArrowRightSmall)
    val mediumEmphasisColor = danmakuControlContentColor(
        false,
        colorScheme.textAndIconColorAverage,
        colorScheme.textAndIconColorDisabled,
    )
    // The danmaku icon is built for the current on or off state, with the tick colour chosen for
    // that state. Its painter is remembered and used as a key of the remember block.
    val danmakuToggleIcon = if (danmakuEnabled) {
        AppIcons.DanmakuOn(
            SolidColor(mediumEmphasisColor),
            SolidColor(
                danmakuControlTickColor(
                    true,
                    colorScheme.brandColor,
                    colorScheme.textAndIconColorDisabled,
                ),
            ),
        )
    } else {
        AppIcons.DanmakuOff(
            SolidColor(mediumEmphasisColor),
            SolidColor(
                danmakuControlTickColor(
                    false,
                    colorScheme.brandColor,
                    colorScheme.textAndIconColorDisabled,
                ),
            ),
        )
    }
    val danmakuTogglePainter = rememberVectorPainter(danmakuToggleIcon)
    val chipShape = MyukoTheme.shapes.small
    val badgeStyle = countBadgeTextStyle()
    val badgeTextColor = countBadgeTextColor()
    val animationsEnabled = rememberSystemAnimationsEnabled()
    return remember(
        textMeasurer,
        density,
        paddings,
        typography,
        colorScheme,
        badgeStyle,
        badgeTextColor,
        animationsEnabled,
        hasCommentTab,
        hasReviewTab,
        showSelector,
        danmakuEnabled,
        commentCount,
        reviewCount,
        likeCount,
        collectionCount,
        likePainter,
        commentPainter,
        collectionPainter,
        downloadPainter,
        speedPainter,
        danmakuTogglePainter,
        chipShape,
    ) {
        with(density) {
            // Measures a single unwrapped line in primaryColor at the screen density.
            fun text(label: String, style: TextStyle): TextLayoutResult =
                textMeasurer.measure(
                    text = label,
                    style = style.copy(color = primaryColor),
                    softWrap = false,
                    maxLines = 1,
                )

            // Like text, but at the tab row's density, so tab labels, badges and danmaku labels
            // can scale differently from the rest.
            fun tabText(tabDensity: Density, label: String, style: TextStyle): TextLayoutResult =
                textMeasurer.measure(
                    text = label,
                    style = style.copy(color = primaryColor),
                    softWrap = false,
                    maxLines = 1,
                    density = tabDensity,
                )

            val tabDensity = DetailBlockSizes.tabRowDensity(density)

            // Counts that are null or not positive give no badge. With system animations on, the
            // badge shows tabCountStartValue when it returns a value, so the drawn count can match
            // where the live count animation begins.
            fun badge(count: Int?): EnterTabBadge? {
                if (count == null || count <= 0) return null
                val shownCount = (if (animationsEnabled) tabCountStartValue(count) else null) ?: count
                val result = textMeasurer.measure(
                    text = formatTabCount(shownCount),
                    style = badgeStyle.copy(color = badgeTextColor),
                    softWrap = false,
                    maxLines = 1,
                    density = tabDensity,
                )
                val horizontalPadding = paddings.extraSmall.toPx()
                val verticalPadding = CountBadgeVerticalPadding.toPx()
                // The badge box is the text plus extraSmall padding on each side and the badge's
                // vertical padding above and below. The text offset is that same padding.
                return EnterTabBadge(
                    result,
                    Size(
                        result.size.width + 2 * horizontalPadding,
                        result.size.height + 2 * verticalPadding,
                    ),
                    Offset(horizontalPadding, verticalPadding),
                )
            }

            // Tabs are always in the same order: the first tab, then the comment tab, then the
            // review tab. Badges and trailing slots are built in this order under the same two
            // flags.
            val tabTexts = buildList {
                add(tabText(tabDensity, "详情", typography.bodyLarge.copy(fontWeight = FontWeight.Medium)))
                if (hasCommentTab) {
                    add(tabText(tabDensity, "讨论", typography.bodyLarge.copy(fontWeight = FontWeight.Normal)))
                }
                if (hasReviewTab) {
                    add(tabText(tabDensity, "影评", typography.bodyLarge.copy(fontWeight = FontWeight.Normal)))
                }
            }
            // The base spacing shrinks as the tab font scale grows above 1 but never drops below
            // the medium padding. For example, a 24 dp spacing at font scale 1.5 becomes 16 dp,
            // and it is then raised to medium if medium is larger.
            val tabSpacing = (TabGroupSpacing / tabDensity.fontScale.coerceAtLeast(1f))
                .coerceAtLeast(paddings.medium)
            // Measures a label's width in Dp at the tab density, with no colour change, for
            // computeTabBarMetrics to fit tabs to the bar.
            val measureTabWidth = { label: String, style: TextStyle ->
                textMeasurer.measure(
                    text = label,
                    style = style,
                    softWrap = false,
                    density = tabDensity,
                ).size.width.toDp()
            }
            // Converts the metric slot widths for each tab into pixels. A slot takes
            // TabCountSpacing plus its own width, and a zero slot stays zero, so a tab whose count
            // was dropped takes no extra room.
            val tabTrailing = { metrics: TabBarMetrics ->
                val slotWidthPx = { slot: Dp -> if (slot > 0.dp) (TabCountSpacing + slot).toPx() else 0f }
                buildList {
                    add(0f)
                    if (hasCommentTab) add(slotWidthPx(metrics.commentSlotWidth))
                    if (hasReviewTab) add(slotWidthPx(metrics.reviewSlotWidth))
                }
            }
            // Tab metrics are computed lazily for whatever pixel width the caller passes, so the
            // draw cache can ask for both full-width and narrower tab rows.
            val tabMetrics = { widthPx: Float ->
                computeTabBarMetrics(
                    widthPx.toDp(),
                    measureTabWidth,
                    typography.bodyLarge,
                    typography.bodySmall,
                    badgeStyle,
                    commentCount,
                    reviewCount,
                    hasCommentTab,
                    hasReviewTab,
                    danmakuEnabled,
                    tabSpacing,
                    minOf(tabSpacing, paddings.medium),
                    TabCountSpacing,
                    paddings.extraSmall,
                    paddings.large * 2,
                    paddings.mediumLarge,
                )
            }
            // Like and collection appear only when showSelector is set, so the action row has four
            // actions or two. A count formatted as empty falls back to the fixed action label.
            val actions = buildList<Pair<Painter, TextLayoutResult>> {
                if (showSelector) {
                    val likeText = formatActionCount(likeCount ?: 0)
                    add(likePainter to text(if (likeText.isEmpty()) "点赞" else likeText, typography.labelLarge))
                }
                add(commentPainter to text("反馈", typography.labelLarge))
                if (showSelector) {
                    val collectText = formatActionCount(collectionCount ?: 0)
                    add(
                        collectionPainter to text(
                            if (collectText.isEmpty()) "收藏" else collectText,
                            typography.labelLarge,
                        ),
                    )
                }
                add(downloadPainter to text("下载", typography.labelLarge))
            }
            val badges = buildList<EnterTabBadge?> {
                add(null)
                if (hasCommentTab) add(badge(commentCount))
                if (hasReviewTab) add(badge(reviewCount))
            }
            // The pill height is extraSmall padding twice over plus its content. The content is
            // the taller of the long label and the icon when danmaku is on, and the icon alone
            // when off.
            val pillVerticalPadding = 2 * paddings.extraSmall.toPx()
            val pillContentHeight = if (danmakuEnabled) {
                max(
                    textMeasurer.measure(
                        text = "点我发弹幕",
                        style = typography.bodySmall,
                        softWrap = false,
                        maxLines = 1,
                        density = tabDensity,
                    ).size.height.toFloat(),
                    DetailBlockSizes.danmakuIcon.toPx(),
                )
            } else {
                DetailBlockSizes.danmakuIcon.toPx()
            }
            // The arguments are positional, so their order must match the EnterChrome constructor
            // exactly. Several pixel and colour values sit next to each other and would still
            // compile if swapped.
            EnterChrome(
                tabTexts,
                badges,
                colorScheme.brandColor.copy(alpha = 0.1f),
                tabMetrics,
                tabTrailing,
                TabCountSpacing.toPx(),
                density,
                paddings.giant.toPx(),
                2.dp.toPx(),
                0.75.dp.toPx(),
                actions,
                text("选集", typography.bodyLarge),
                text("更多精彩", typography.bodyLarge),
                2.dp.toPx(),
                primaryColor,
                colorScheme.componentBorder,
                colorScheme.textAndIconColorBrand,
                colorScheme.brandColor,
                textMeasurer.measure(
                    text = "简介",
                    style = typography.labelLarge.copy(color = colorScheme.textAndIconColorSecondary),
                    softWrap = false,
                    maxLines = 1,
                ),
                speedPainter,
                colorScheme.textAndIconColorSecondary,
                pillVerticalPadding + pillContentHeight,
                danmakuTogglePainter,
                DetailBlockSizes.danmakuIcon.toPx(),
                paddings.large.toPx(),
                if (danmakuEnabled) {
                    textMeasurer.measure(
                        text = "点我发弹幕",
                        style = typography.bodySmall.copy(color = mediumEmphasisColor),
                        softWrap = false,
                        maxLines = 1,
                        density = tabDensity,
                    )
                } else {
                    null
                },
                if (danmakuEnabled) {
                    textMeasurer.measure(
                        text = "发弹幕",
                        style = typography.bodySmall.copy(color = mediumEmphasisColor),
                        softWrap = false,
                        maxLines = 1,
                        density = tabDensity,
                    )
                } else {
                    null
                },
                colorScheme.componentStroke,
                1.dp.toPx(),
                paddings.large.toPx(),
                paddings.mediumLarge.toPx(),
                colorScheme.bgColorSecondaryPage,
                chipShape,
                paddings.mediumLarge.toPx(),
            )
        }
    }
}

/**
 * Measures only the chips needed to fill the row, starting at the selected episode and going
 * forward. If the forward pass reaches the last episode before the row is full, it adds earlier
 * episodes backward so the row still fills up. The result lists chips in ascending episode order,
 * with reachesEnd telling placement whether to pin the strip's end.
 */
@Composable
private fun rememberEnterEpisodeChips(
    textMeasurer: TextMeasurer,
    row: EnterEpisodeRow,
    areaWidth: Dp,
): EnterEpisodeChips {
    val density = LocalDensity.current
    val colorScheme = MyukoTheme.colorScheme
    val typography = MyukoTheme.typography.bodyLarge
    val horizontalPadding = MyukoTheme.paddings.large
    val gap = MyukoTheme.paddings.mediumLarge
    val primaryColor = colorScheme.textAndIconColorPrimary
    val brandColor = colorScheme.brandColor
    val selectedBorderColor = colorScheme.brandColor
    val normalBg = colorScheme.bgColorSecondaryPage
    val waveOffset = MyukoTheme.paddings.extraSmall
    val waveBox = MyukoTheme.paddings.large
    return remember(
        row,
        areaWidth,
        density,
        typography,
        horizontalPadding,
        gap,
        primaryColor,
        brandColor,
        selectedBorderColor,
        normalBg,
        waveOffset,
        waveBox,
    ) {
        with(density) {
            // A chip's text may take at most 160 dp less both paddings, at least 1 px. The chip's
            // final width is clamped between episodeChipMin and 160 dp.
            val minPx = DetailBlockSizes.episodeChipMin.toPx()
            val maxPx = 160.dp.toPx()
            val horizontalPaddingPx = horizontalPadding.toPx()
            val gapPx = gap.toPx()
            val targetOffsetPx = areaWidth.toPx()
            val capPx = (maxPx - 2 * horizontalPaddingPx).coerceAtLeast(1f)
            // coerceIn throws on an empty range, so the row must have at least one label, which
            // enterEpisodeRow ensures by returning null for an empty list.
            val selectedIndex = row.selectedIndex.coerceIn(0, row.labels.lastIndex)
            val after = mutableListOf<EnterEpisodeChip>()
            var width = 0f
            var index = selectedIndex
            // Each chip adds its width and one gap. The loop stops once the total reaches the area
            // width or the list runs out.
            while (index <= row.labels.lastIndex && width < targetOffsetPx) {
                after += rememberEnterEpisodeChip(
                    row = row,
                    textMeasurer = textMeasurer,
                    style = typography,
                    activeColor = brandColor,
                    inactiveColor = primaryColor,
                    widthCap = capPx,
                    density = this,
                    horizontalPadding = horizontalPaddingPx,
                    widthMin = minPx,
                    widthMax = maxPx,
                    index = index,
                )
                width += after.last().width + gapPx
                index++
            }
            // True only when the forward pass used up every label. Only then are chips before the
            // selected one measured.
            val reachesEnd = index > row.labels.lastIndex
            val before = mutableListOf<EnterEpisodeChip>()
            if (reachesEnd) {
                index = selectedIndex - 1
                while (index >= 0 && width < targetOffsetPx) {
                    before += rememberEnterEpisodeChip(
                        row = row,
                        textMeasurer = textMeasurer,
                        style = typography,
                        activeColor = brandColor,
                        inactiveColor = primaryColor,
                        widthCap = capPx,
                        density = this,
                        horizontalPadding = horizontalPaddingPx,
                        widthMin = minPx,
                        widthMax = maxPx,
                        index = index,
                    )
                    width += before.last().width + gapPx
                    index--
                }
            }
            // before was filled moving backward, so reversing it puts the full list back in
            // ascending order ahead of the selected chip.
            EnterEpisodeChips(
                chips = before.asReversed() + after,
                targetIndex = selectedIndex,
                reachesEnd = reachesEnd,
                gap = gapPx,
                borderWidth = 1.dp.toPx(),
                selectedBg = selectedBorderColor.copy(alpha = 0.04f),
                selectedBorder = selectedBorderColor,
                normalBg = normalBg,
                wave = enterChipWave(
                    density,
                    waveOffset,
                    waveBox,
                    selectedBorderColor,
                ),
            )
        }
    }
}

/**
 * Measures one chip. The selected chip uses the active colour and clips its label; the others use
 * the inactive colour with a middle ellipsis, all within widthCap. The width is the text plus
 * padding on both sides, clamped to the min and max. For example, a 120 px text with 48 px padding
 * gives 216 px before clamping.
 */
private fun rememberEnterEpisodeChip(
    row: EnterEpisodeRow,
    textMeasurer: TextMeasurer,
    style: TextStyle,
    activeColor: Color,
    inactiveColor: Color,
    widthCap: Float,
    density: Density,
    horizontalPadding: Float,
    widthMin: Float,
    widthMax: Float,
    index: Int,
): EnterEpisodeChip {
    val isSelected = index == row.selectedIndex
    val text = row.labels[index]
    val chipStyle = style.copy(
        color = if (isSelected) activeColor else inactiveColor,
    )
    val measured = textMeasurer.measure(
        text = text,
        style = chipStyle,
        overflow = if (isSelected) TextOverflow.Clip else TextOverflow.MiddleEllipsis,
        softWrap = false,
        maxLines = 1,
        constraints = Constraints(maxWidth = ceil(widthCap).toInt()),
        density = density,
    )
    val width = (measured.size.width + horizontalPadding * 2f).coerceIn(widthMin, widthMax)
    return EnterEpisodeChip(
        index = index,
        text = measured,
        width = width,
        selected = isSelected,
    )
}

/**
 * Pixel width left for the title. The Dp width times the density, less a huge inset on each side,
 * the intro width and one row gap, and the score width plus another gap when there is a score. For
 * example, 400 dp at density 3 with huge 48, intro 120, gap 24 and score 150 gives 1200 - 96 - 120
 * - 24 - 174 = 786.
 */
private fun titleTextMaxWidth(
    spec: DetailSkeletonSpec,
    maxWidthPx: Dp,
): Float {
    val scoreWidth = if (spec.scoreWidth > 0f) spec.scoreWidth + spec.titleRowGap else 0f
    return maxWidthPx.value * spec.density - 2 * spec.huge - spec.introWidth - spec.titleRowGap - scoreWidth
}
