/*
 * Draws the episode detail tab row: a horizontally scrollable strip with a details tab and
 * optional comment and review tabs that carry count badges, a danmaku send and toggle pill, and a
 * divider with an animated underline under the selected tab. TabBar overrides LocalDensity with
 * DetailBlockSizes.tabRowDensity and hands off to TabBarContent. Inside a BoxWithConstraints,
 * computeTabBarMetrics measures labels and badge texts. planTabBarLayout then picks the danmaku
 * label, whether the pill moves to its own row, and the tab spacing. Each tab label writes its
 * LayoutCoordinates into a shared state map keyed by tab index, and TabBarContent resolves the
 * selected entry against the divider box to place the underline horizontally and, through
 * tabIndicatorTop, vertically.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.zIndex

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.DanmakuOff
import com.yy.myuko.shared.presentation.res.icon.DanmakuOn
import com.yy.myuko.shared.presentation.screen.episode.DetailBlockSizes
import com.yy.myuko.shared.presentation.screen.episode.formatInteractionCount
import com.yy.myuko.shared.presentation.widget.SingleText

import kotlin.math.min

/**
 * Underline thickness; tabIndicatorTop also receives it in px to cap the gap when the text bottom
 * is close to the divider.
 */
val TabIndicatorHeight = 2.dp
/**
 * Default upward shift of the underline from the divider box's top edge: with a 2dp height the
 * underline spans -0.75dp to 1.25dp, covering the 1dp divider.
 */
private val TabIndicatorLift = 0.75.dp
/**
 * If the selected label's bottom is more than this distance above the divider, the underline
 * leaves the divider and follows the text instead.
 */
val TabIndicatorDetachThreshold = 20.dp
val TabIndicatorTextGap = 3.dp

// 计数标可能出现的最宽文本，用于预留计数槽宽度
private val CountBadgeWidestTexts = listOf("9999", "9.9万", "10万+")
/**
 * Base gap between tabs; TabBarContent divides it by font scales above 1, so at scale 2 it becomes
 * 8dp unless paddings.medium is larger.
 */
val TabGroupSpacing = 16.dp
val TabCountSpacing = 2.dp
/**
 * Available widths below this count as narrow: count slots then fit the actual count text instead
 * of reserving room for the widest possible count.
 */
private val NarrowTabRowContentWidth = 328.dp
/**
 * Subtracted when squeezing tab spacing so the planned row ends slightly short of the available
 * width instead of exactly on it.
 */
private val SpacingRoundingMargin = 1.dp
val CountBadgeShape = RoundedCornerShape(6.dp, 6.dp, 6.dp, 0.dp)
/**
 * Fixed badge line height, so the badge's height does not follow the theme's labelSmall line
 * height.
 */
private val CountBadgeLineHeight = 11.sp
val CountBadgeVerticalPadding = 1.dp

/**
 * 详情页 Tab 行（详情 / 讨论 / 影评）及弹幕发送与开关入口。
 */
@Composable
fun TabBar(
    selector: Int,
    danmakuEnabled: Boolean,
    canSendDanmaku: Boolean = true,
    onTabSelect: (Int) -> Unit,
    onSendDanmakuClick: () -> Unit,
    onToggleDanmakuClick: () -> Unit,
    modifier: Modifier = Modifier,
    onShowToast: (String) -> Unit = LocalToaster.current.let { toaster -> { message -> toaster.show(message) } },
    /** 计数未知时传 null。 */
    commentTabCount: Int? = 0,
    reviewTabCount: Int? = 0,
    hasCommentTab: Boolean = true,
    hasReviewTab: Boolean = true,
    animationsEnabled: Boolean = rememberSystemAnimationsEnabled(),
) {
    // Everything below, including the text measurement in computeTabBarMetrics, sees the
    // overridden density, so measured widths match what is drawn.
    CompositionLocalProvider(LocalDensity provides DetailBlockSizes.tabRowDensity(LocalDensity.current)) {
        TabBarContent(
            selector,
            danmakuEnabled,
            canSendDanmaku,
            onTabSelect,
            onSendDanmakuClick,
            onToggleDanmakuClick,
            modifier,
            onShowToast,
            commentTabCount,
            reviewTabCount,
            hasCommentTab,
            hasReviewTab,
            animationsEnabled,
        )
    }
}

/**
 * Owns the state the underline depends on, the tab coordinate map and the divider box coordinates,
 * and derives the underline position from them on every recomposition.
 */
@Composable
private fun TabBarContent(
    selector: Int,
    danmakuEnabled: Boolean,
    canSendDanmaku: Boolean,
    onTabSelect: (Int) -> Unit,
    onSendDanmakuClick: () -> Unit,
    onToggleDanmakuClick: () -> Unit,
    modifier: Modifier,
    onShowToast: (String) -> Unit,
    commentTabCount: Int?,
    reviewTabCount: Int?,
    hasCommentTab: Boolean,
    hasReviewTab: Boolean,
    animationsEnabled: Boolean,
) {
    val colors = MyukoTheme.colorScheme
    val density = LocalDensity.current
    // Keyed by tab index (0 details, then the counted tabs); written from the labels'
    // onGloballyPositioned callbacks and read only for the selected index. The isAttached checks
    // below skip stale coordinates.
    val tabMeasuredPositions = remember { mutableStateMapOf<Int, LayoutCoordinates>() }
    // Coordinates of the Box that holds the divider and underline; the underline offset is
    // expressed in this box's space.
    var rowCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    val indicatorWidth = MyukoTheme.paddings.giant
    val contentScroll = rememberScrollState()
    // 大字号时收窄 Tab 间距，但不小于 medium
    val tabSpacing =
        (TabGroupSpacing / density.fontScale.coerceAtLeast(1f)).coerceAtLeast(MyukoTheme.paddings.medium)
    // Computed once here and passed into DanmakuControl, where it also tints the pressed
    // background and the icon.
    val danmakuContentColor =
        danmakuControlContentColor(canSendDanmaku, colors.textAndIconColorAverage, colors.textAndIconColorDisabled)
    // Unknown is tracked apart from zero because computeTabBarMetrics reserves a full badge slot
    // for a null count on wide layouts but none for 0.
    val commentCountUnknown = commentTabCount == null
    val reviewCountUnknown = reviewTabCount == null
    // Unknown counts enter rememberDebugFakeTabCounts as 0, and its result is discarded again
    // below for those tabs, so they always show 0.
    val (debugCommentCount, debugReviewCount) =
        rememberDebugFakeTabCounts(commentTabCount ?: 0, reviewTabCount ?: 0)
    val commentCount = if (commentCountUnknown) 0 else debugCommentCount
    val reviewCount = if (reviewCountUnknown) 0 else debugReviewCount
    val commentCountText = formatTabCount(commentCount)
    val reviewCountText = formatTabCount(reviewCount)
    // Null before the selected tab has been laid out, or when selector names a tab that is not
    // shown; the underline then falls back to left 0 and the default lift.
    val tabCoordinates = tabMeasuredPositions[selector]
    val rowCoords = rowCoordinates
    // Centres the indicatorWidth-wide underline under the label text; e.g. a label at x = 40dp
    // that is 32dp wide with a 24dp underline gives 40 + (32 - 24) / 2 = 44dp.
    val targetLeft =
        if (tabCoordinates != null && rowCoords != null && tabCoordinates.isAttached && rowCoords.isAttached) {
            val xInRow = rowCoords.localPositionOf(tabCoordinates, Offset.Zero)
            with(density) { xInRow.x.toDp() + (tabCoordinates.size.width.toDp() - indicatorWidth) / 2 }
        } else {
            0.dp
        }
    // On the first frame no coordinates exist yet, so the animation starts at 0.dp and slides to
    // the first measured position. The top offset below is not animated.
    val indicatorLeft by animateDpAsState(targetLeft)
    // The label's bottom edge mapped into the divider box has a negative y when it sits above the
    // box, so its negation is a positive distance above the divider.
    val indicatorTop =
        if (tabCoordinates != null && rowCoords != null && tabCoordinates.isAttached && rowCoords.isAttached) {
            val tabHeight = tabCoordinates.size.height.toFloat()
            with(density) {
                tabIndicatorTop(
                    textBottomDistance = -rowCoords.localPositionOf(tabCoordinates, Offset(0f, tabHeight)).y,
                    lift = TabIndicatorLift.toPx(),
                    indicatorHeight = TabIndicatorHeight.toPx(),
                    detachThreshold = TabIndicatorDetachThreshold.toPx(),
                    textGap = TabIndicatorTextGap.toPx(),
                ).toDp()
            }
        } else {
            -TabIndicatorLift
        }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // maxWidth here is the width left after the horizontal padding; computeTabBarMetrics plans
        // against it.
        BoxWithConstraints(
            modifier =
                Modifier.Companion
                    .fillMaxWidth()
                    .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.medium),
        ) {
            val textMeasurer = rememberTextMeasurer()
            // Remembered per density and measurer so the lambda stays the same instance; it
            // returns the single-line, unwrapped width in dp.
            val measureTextWidth: (String, TextStyle) -> Dp =
                remember(density, textMeasurer) {
                    { text, style ->
                        with(density) {
                            textMeasurer.measure(AnnotatedString(text), style, softWrap = false).size.width.toDp()
                        }
                    }
                }
            val badgeTextStyle = countBadgeTextStyle()
            val badgeHorizontalPadding = MyukoTheme.paddings.extraSmall
            // Recomputed on each recomposition. tabSpacing is already at least paddings.medium, so
            // the minimum-spacing argument equals paddings.medium. The last two arguments match
            // the pill's own padding (large on both sides) and its content spacing (mediumLarge)
            // in DanmakuControl.
            val metrics =
                computeTabBarMetrics(
                    maxWidth,
                    measureTextWidth,
                    MyukoTheme.typography.bodyLarge,
                    MyukoTheme.typography.bodySmall,
                    badgeTextStyle,
                    if (commentCountUnknown) null else commentCount,
                    if (reviewCountUnknown) null else reviewCount,
                    hasCommentTab,
                    hasReviewTab,
                    danmakuEnabled,
                    tabSpacing,
                    minOf(tabSpacing, MyukoTheme.paddings.medium),
                    TabCountSpacing,
                    badgeHorizontalPadding,
                    MyukoTheme.paddings.large * 2,
                    MyukoTheme.paddings.mediumLarge,
                )
            val plan = metrics.plan
            val danmakuGap = metrics.danmakuGap
            val danmakuIconSizeDp = DetailBlockSizes.danmakuIcon
            val tabs = @Composable { tabsModifier: Modifier ->
                val onTabMeasured = remember {
                    { index: Int, coordinates: LayoutCoordinates ->
                        // A scroll reports the same coordinates instance again, so the entry is
                        // removed first to make the map change and reposition the indicator.
                        tabMeasuredPositions.remove(index)
                        tabMeasuredPositions[index] = coordinates
                    }
                }
                // Scrolls horizontally when the labels do not fit. In the shared-row layout,
                // weight(1f) bounds the width, so the pill keeps its room.
                TabBarTabs(
                    selector = selector,
                    commentTabCount = commentCount,
                    commentCountText = commentCountText,
                    reviewTabCount = reviewCount,
                    reviewCountText = reviewCountText,
                    commentSlotWidth = metrics.commentSlotWidth,
                    reviewSlotWidth = metrics.reviewSlotWidth,
                    hasCommentTab = hasCommentTab,
                    hasReviewTab = hasReviewTab,
                    tabSpacing = plan.tabSpacing,
                    animationsEnabled = animationsEnabled,
                    onTabSelect = onTabSelect,
                    onTabMeasured = onTabMeasured,
                    modifier = tabsModifier.horizontalScroll(contentScroll),
                )
            }
            // Receives plan.danmakuLabel, so the pill shows the label whose width the planner
            // checked.
            val danmakuControl = @Composable { controlModifier: Modifier ->
                DanmakuControl(
                    danmakuEnabled = danmakuEnabled,
                    canSendDanmaku = canSendDanmaku,
                    danmakuLabel = plan.danmakuLabel,
                    contentColor = danmakuContentColor,
                    danmakuIconSizeDp = danmakuIconSizeDp,
                    onSendDanmakuClick = onSendDanmakuClick,
                    onToggleDanmakuClick = onToggleDanmakuClick,
                    onShowToast = onShowToast,
                    spacing = MyukoTheme.paddings.medium,
                    modifier = controlModifier,
                )
            }

            if (plan.danmakuOnOwnRow) {
                // 宽度不足时弹幕控件独占一行并靠右
                Column(
                    modifier = Modifier.Companion.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                    horizontalAlignment = Alignment.Start,
                ) {
                    tabs(Modifier.Companion.fillMaxWidth())
                    danmakuControl(Modifier.Companion.align(Alignment.End))
                }
            } else {
                Row(
                    modifier = Modifier.Companion.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    tabs(Modifier.Companion.weight(1f))
                    // planTabBarLayout's fit checks reserve minTabSpacing for this gap between the
                    // tabs and the pill.
                    Spacer(Modifier.Companion.width(danmakuGap))
                    danmakuControl(Modifier.Companion)
                }
            }
        }

        // 底分割线与选中下划线同处此层（下划线盖在线上）
        Box(
            modifier =
                Modifier.Companion
                    .fillMaxWidth()
                    .onGloballyPositioned { rowCoordinates = it },
        ) {
            HorizontalDivider(
                thickness = 1.dp,
                color = colors.componentBorder,
            )
            // Drawn after the divider in the same Box, so it paints over it; a negative
            // indicatorTop moves it above the box's top edge, where the divider lies.
            Box(
                modifier =
                    Modifier.Companion
                        .width(indicatorWidth)
                        .height(TabIndicatorHeight)
                        .offset(indicatorLeft, indicatorTop)
                        .testTag("episode_tab_bar_indicator")
                        .background(colors.textAndIconColorBrand, MyukoTheme.shapes.extraSmall),
            )
        }
    }
}

/**
 * Visible tabs get consecutive indices, so without a comment tab the review tab is 1; selector and
 * onTabSelect use the same numbering.
 */
private fun reviewTabIndex(hasCommentTab: Boolean): Int = if (hasCommentTab) 2 else 1

/**
 * Lays out the labels in order and inserts tabSpacing only between visible tabs; each label
 * reports its coordinates under its index.
 */
@Suppress("LongParameterList")
@Composable
private fun TabBarTabs(
    selector: Int,
    commentTabCount: Int,
    commentCountText: String,
    reviewTabCount: Int,
    reviewCountText: String,
    commentSlotWidth: Dp,
    reviewSlotWidth: Dp,
    hasCommentTab: Boolean,
    hasReviewTab: Boolean,
    tabSpacing: Dp,
    animationsEnabled: Boolean,
    onTabSelect: (Int) -> Unit,
    onTabMeasured: (Int, LayoutCoordinates) -> Unit,
    modifier: Modifier = Modifier,
) {
    val reviewIndex = reviewTabIndex(hasCommentTab)
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The details tab has no count slot; only its text coordinates are reported, matching how
        // CountedTab reports its label.
        SingleText(
            text = "详情",
            modifier =
                Modifier.Companion
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                    ) { onTabSelect(0) }
                    .onGloballyPositioned { lc ->
                        onTabMeasured(0, lc)
                    },
            fontWeight = if (selector == 0) FontWeight.Medium else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MyukoTheme.typography.bodyLarge,
        )
        if (hasCommentTab || hasReviewTab) {
            // A zero-size spacer that only carries the slot test tag for index 0.
            Spacer(Modifier.Companion.width(0.dp).height(0.dp).testTag(tabCountSlotTestTag(0)))
            Spacer(Modifier.Companion.width(tabSpacing))
        }
        if (hasCommentTab) {
            CountedTab(
                text = "讨论",
                tabIndex = 1,
                selected = selector == 1,
                count = commentTabCount,
                countText = commentCountText,
                slotWidth = commentSlotWidth,
                animationsEnabled = animationsEnabled,
                onTabSelect = onTabSelect,
                onTabMeasured = onTabMeasured,
            )
            // A gap only when the review tab follows, so no trailing space is added.
            if (hasReviewTab) {
                Spacer(Modifier.Companion.width(tabSpacing))
            }
        }
        if (hasReviewTab) {
            CountedTab(
                text = "影评",
                tabIndex = reviewIndex,
                selected = selector == reviewIndex,
                count = reviewTabCount,
                countText = reviewCountText,
                slotWidth = reviewSlotWidth,
                animationsEnabled = animationsEnabled,
                onTabSelect = onTabSelect,
                onTabMeasured = onTabMeasured,
            )
        }
    }
}

/**
 * Pairs a label with a fixed-width, zero-height count slot. The whole row is clickable, but only
 * the label's coordinates are reported, so the underline centres on the text and not on the badge.
 */
@Composable
private fun CountedTab(
    text: String,
    tabIndex: Int,
    selected: Boolean,
    count: Int,
    countText: String,
    slotWidth: Dp,
    animationsEnabled: Boolean,
    onTabSelect: (Int) -> Unit,
    onTabMeasured: (Int, LayoutCoordinates) -> Unit,
) {
    // The animated State is passed down unread; only CountBadge reads its value, so the animation
    // frames recompose the badge and not this row.
    val displayCount = rememberAnimatedTabCount(count, animationsEnabled)
    Row(
        modifier =
            Modifier.Companion
                .clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                ) { onTabSelect(tabIndex) },
    ) {
        SingleText(
            text = text,
            modifier =
                Modifier.Companion.onGloballyPositioned { coordinates ->
                    onTabMeasured(tabIndex, coordinates)
                },
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MyukoTheme.typography.bodyLarge,
        )
        // Spacing only for a non-zero slot, matching slotWithSpacing in computeTabBarMetrics.
        if (slotWidth > 0.dp) {
            Spacer(Modifier.Companion.width(TabCountSpacing))
        }
        // 计数槽高度为 0，计数标不参与行高
        Box(
            modifier = Modifier.Companion.width(slotWidth).height(0.dp).testTag(tabCountSlotTestTag(tabIndex)),
        ) {
            // An unknown count arrives here as 0, so a wide layout can reserve a slot that stays
            // empty. Unbounded wrapContentSize lets the badge draw past the slot's zero height and
            // its width.
            if (count > 0 && slotWidth > 0.dp) {
                CountBadge(
                    count = count,
                    countText = countText,
                    animatedCount = displayCount,
                    modifier =
                        Modifier.Companion
                            .wrapContentSize(Alignment.TopStart, unbounded = true)
                            .testTag(tabCountBadgeTestTag(tabIndex)),
                )
            }
        }
    }
}

/**
 * While the animation is running, the text is formatted from the animated value. Once it reaches
 * count, the precomputed countText is used, which TabBarContent built with the same
 * formatTabCount.
 */
@Composable
private fun CountBadge(
    count: Int,
    countText: String,
    animatedCount: State<Int>,
    modifier: Modifier = Modifier,
) {
    val animatedValue = animatedCount.value
    val text = if (animatedValue == count) countText else formatTabCount(animatedValue)
    val colors = MyukoTheme.colorScheme
    val style = countBadgeTextStyle()
    val textColor = countBadgeTextColor()
    SingleText(
        text = text,
        modifier =
            modifier
                .background(colors.brandColor.copy(alpha = 0.1f), CountBadgeShape)
                .padding(horizontal = MyukoTheme.paddings.extraSmall, vertical = CountBadgeVerticalPadding),
        color = textColor,
        softWrap = false,
        style = style,
    )
}

/**
 * Shared by the drawn badge and the slot measurement in computeTabBarMetrics; "tnum" requests
 * tabular figures, so counts of equal length take equal width.
 */
@Composable
fun countBadgeTextStyle(): TextStyle =
    MyukoTheme.typography.labelSmall.copy(
        fontWeight = FontWeight.Medium,
        fontFeatureSettings = "tnum",
        lineHeight = CountBadgeLineHeight,
        lineHeightStyle =
            LineHeightStyle(
                alignment = LineHeightStyle.Alignment.Center,
                trim = LineHeightStyle.Trim.None,
            ),
    )

/**
 * Uses the lighter brand colour only when the resolved mode is Dark; any other value gets the
 * regular brand colour.
 */
@Composable
fun countBadgeTextColor(): Color {
    val colors = MyukoTheme.colorScheme
    return if (LocalActualDarkMode.current == ActualDarkMode.Dark) {
        colors.textAndIconColorBrandLight
    } else {
        colors.textAndIconColorBrand
    }
}

/**
 * A pill with a send entry (label and divider) that is shown only while danmaku is enabled, and a
 * toggle icon that is always shown. The send entry's pressed state shades the whole pill
 * background and dims the label.
 */
@Suppress("LongParameterList")
@Composable
private fun DanmakuControl(
    danmakuEnabled: Boolean,
    canSendDanmaku: Boolean,
    danmakuLabel: String,
    contentColor: Color,
    danmakuIconSizeDp: Dp,
    onSendDanmakuClick: () -> Unit,
    onToggleDanmakuClick: () -> Unit,
    onShowToast: (String) -> Unit,
    spacing: Dp,
    modifier: Modifier = Modifier,
) {
    val colors = MyukoTheme.colorScheme
    val localDensity = LocalDensity.current
    val danmakuInteractionSource = remember { MutableInteractionSource() }
    val isDanmakuEntryPressed by danmakuInteractionSource.collectIsPressedAsState()
    val danmakuBackgroundColor =
        if (isDanmakuEntryPressed) {
            contentColor
                .copy(alpha = 0.12f)
                .compositeOver(colors.bgColorSecondaryPage)
        } else {
            colors.bgColorSecondaryPage
        }
    val contentPaddingHorizontal = MyukoTheme.paddings.large
    val contentPaddingVertical = MyukoTheme.paddings.extraSmall
    val contentSpacing = MyukoTheme.paddings.mediumLarge
    // Adds the two values after rounding each to whole pixels, then converts back; e.g. at density
    // 3, 8dp + 4dp gives 24 + 12 = 36px, which is 12dp.
    val danmakuControlHeight =
        with(localDensity) { (spacing.roundToPx() + contentPaddingVertical.roundToPx()).toDp() }

    Row(
        modifier =
            modifier
                .testTag("episode_tab_bar_danmaku_control")
                .background(danmakuBackgroundColor, CircleShape)
                .border(1.dp, danmakuBackgroundColor, CircleShape)
                .padding(
                    horizontal = contentPaddingHorizontal,
                    vertical = contentPaddingVertical,
                ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The hit area and send click are attached only while enabled; otherwise
        // AnimatedVisibility hides the entry and no modifier is needed.
        val danmakuSendModifier =
            if (danmakuEnabled) {
                Modifier.Companion.danmakuSendEntryHitArea(
                    contentPaddingHorizontal,
                    DanmakuSendEntryMinTouchSize,
                    danmakuInteractionSource,
                    LocalFocusRingOnlyIndication.current,
                    contentSpacing,
                    danmakuControlHeight,
                ) {
                    dispatchDanmakuSendEntryClick(canSendDanmaku, onSendDanmakuClick, onShowToast)
                }
            } else {
                Modifier.Companion
            }

        AnimatedVisibility(
            visible = danmakuEnabled,
            modifier = danmakuSendModifier,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(contentSpacing),
            ) {
                SingleText(
                    text = danmakuLabel,
                    color = if (isDanmakuEntryPressed) contentColor.copy(alpha = 0.6f) else contentColor,
                    softWrap = false,
                    style = MyukoTheme.typography.bodySmall,
                )

                Box(
                    modifier =
                        Modifier.Companion
                            .testTag("episode_tab_bar_danmaku_send_divider")
                            .width(1.dp)
                            .height(MyukoTheme.paddings.large)
                            .background(colors.componentStroke),
                )

                // A zero-width spacer, so spacedBy adds one more contentSpacing after the divider;
                // this gives the two gaps that computeTabBarMetrics counts as
                // danmakuContentSpacing * 2.
                Spacer(Modifier.Companion)
            }
        }

        // The two vectors take a content brush and a tick brush; the tick colour comes from
        // danmakuControlTickColor with the current enabled flag.
        val danmakuIcon =
            if (danmakuEnabled) {
                AppIcons.DanmakuOn(
                    SolidColor(contentColor),
                    SolidColor(
                        danmakuControlTickColor(
                            true,
                            MyukoTheme.colorScheme.brandColor,
                            MyukoTheme.colorScheme.textAndIconColorDisabled,
                        ),
                    ),
                )
            } else {
                AppIcons.DanmakuOff(
                    SolidColor(contentColor),
                    SolidColor(
                        danmakuControlTickColor(
                            false,
                            MyukoTheme.colorScheme.brandColor,
                            MyukoTheme.colorScheme.textAndIconColorDisabled,
                        ),
                    ),
                )
            }

        // Color.Unspecified keeps the brushes baked into the vector. This click toggles danmaku
        // and is separate from the send entry's hit area.
        Icon(
            imageVector = danmakuIcon,
            contentDescription = if (danmakuEnabled) "关闭弹幕" else "开启弹幕",
            modifier =
                Modifier.Companion
                    .size(danmakuIconSizeDp)
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        onClick = onToggleDanmakuClick,
                    ),
            tint = Color.Unspecified,
        )
    }
}

/**
 * A non-composable calculation: it works out count-slot widths and the pill's full and short
 * widths, then delegates the fit decision to planTabBarLayout. On wide layouts every counted tab
 * is planned with a full badge slot.
 */
@Suppress("LongParameterList")
fun computeTabBarMetrics(
    maxWidth: Dp,
    measureTextWidth: (String, TextStyle) -> Dp,
    bodyLarge: TextStyle,
    bodySmall: TextStyle,
    badgeTextStyle: TextStyle,
    commentTabCount: Int?,
    reviewTabCount: Int?,
    hasCommentTab: Boolean,
    hasReviewTab: Boolean,
    danmakuEnabled: Boolean,
    tabSpacing: Dp,
    minTabSpacing: Dp,
    tabCountSpacing: Dp,
    badgeHorizontalPadding: Dp,
    danmakuHorizontalPadding: Dp,
    danmakuContentSpacing: Dp,
): TabBarMetrics {
    val measureLabelWidth: (String) -> Dp = { label ->
        measureTextWidth(label, bodyLarge.copy(fontWeight = FontWeight.Medium))
    }
    // Widest of the three sample badge texts plus padding on both sides, so any count formatted by
    // formatTabCount at or above those widths is covered.
    val badgeSlotWidth =
        CountBadgeWidestTexts.maxOf { measureTextWidth(it, badgeTextStyle) } + 2 * badgeHorizontalPadding
    val isNarrow = maxWidth < NarrowTabRowContentWidth
    // 窄屏按实际计数文本量宽，否则预留最宽计数的槽位
    val countSlotWidth: (Int?) -> Dp = { count ->
        if (isNarrow) {
            if (count != null && count > 0) {
                measureTextWidth(formatTabCount(count), badgeTextStyle) + badgeHorizontalPadding * 2
            } else {
                0.dp
            }
        } else if (count != null && count <= 0) {
            0.dp
        } else {
            badgeSlotWidth
        }
    }
    val commentSlotWidth = if (hasCommentTab) countSlotWidth(commentTabCount) else 0.dp
    val reviewSlotWidth = if (hasReviewTab) countSlotWidth(reviewTabCount) else 0.dp
    // Zero to two; also the number of gaps the planner spaces, one before each counted tab after
    // the details tab.
    val countedTabCount = (if (hasCommentTab) 1 else 0) + (if (hasReviewTab) 1 else 0)
    val fullCountSlotWidth = tabCountSpacing + badgeSlotWidth
    val slotWithSpacing: (Dp) -> Dp = { width -> if (width > 0.dp) tabCountSpacing + width else 0.dp }
    val labelsWidth =
        measureLabelWidth("详情") +
            (if (hasCommentTab) measureLabelWidth("讨论") else 0.dp) +
            (if (hasReviewTab) measureLabelWidth("影评") else 0.dp)
    // Charges a full slot to every counted tab whatever its count, and the planner checks the
    // pill's fit against this width.
    val reservedTabsWidth = fullCountSlotWidth * countedTabCount + labelsWidth
    // Uses the real slot widths; the planner gets this as rowWidth only on narrow layouts, when
    // sizing the spacing.
    val compactTabsWidth = labelsWidth + slotWithSpacing(commentSlotWidth) + slotWithSpacing(reviewSlotWidth)
    val danmakuIcon = DetailBlockSizes.danmakuIcon
    val dividerWidth = 1.dp
    // Label + two content gaps + 1dp divider + icon + horizontal padding for both sides, mirroring
    // DanmakuControl's row.
    val danmakuControlWidth: (Dp) -> Dp = { labelWidth ->
        labelWidth + danmakuContentSpacing * 2 + dividerWidth + danmakuIcon + danmakuHorizontalPadding
    }
    // When disabled, only the icon and padding remain, since the send entry is hidden.
    val fullDanmakuWidth =
        if (danmakuEnabled) {
            danmakuControlWidth(measureTextWidth("点我发弹幕", bodySmall))
        } else {
            danmakuIcon + danmakuHorizontalPadding
        }
    // When disabled, this equals the full width, so both fit checks give the same result.
    val shortDanmakuWidth =
        if (danmakuEnabled) {
            danmakuControlWidth(measureTextWidth("发弹幕", bodySmall))
        } else {
            fullDanmakuWidth
        }
    // minTabSpacing is passed as both the minimum spacing and the danmaku gap.
    val plan =
        planTabBarLayout(
            maxWidth,
            reservedTabsWidth,
            countedTabCount,
            tabSpacing,
            minTabSpacing,
            minTabSpacing,
            fullDanmakuWidth,
            shortDanmakuWidth,
            if (!isNarrow) reservedTabsWidth else compactTabsWidth,
        )
    // The pill width that matches the chosen label; both options are equal when danmaku is
    // disabled.
    val danmakuWidth = if (plan.danmakuLabel != "点我发弹幕") shortDanmakuWidth else fullDanmakuWidth
    return TabBarMetrics(badgeSlotWidth, commentSlotWidth, reviewSlotWidth, plan, minTabSpacing, danmakuWidth)
}

/**
 * 依次尝试完整文案、短文案与 Tab 同行；都放不下时弹幕控件另起一行。
 * 同行总宽超出时按比例压缩 Tab 间距，不小于 [minTabSpacing]。
 */
@Suppress("LongParameterList")
fun planTabBarLayout(
    maxWidth: Dp,
    tabsWidth: Dp,
    tabGroupCount: Int,
    tabSpacing: Dp,
    minTabSpacing: Dp,
    danmakuGap: Dp,
    fullDanmakuWidth: Dp,
    shortDanmakuWidth: Dp,
    rowWidth: Dp,
): TabBarLayoutPlan {
    // One gap per counted tab, e.g. details + comments + reviews gives 2.
    val gapCount = tabGroupCount.toFloat()
    val minTabsWidth = tabsWidth + minTabSpacing * gapCount
    // Checks with the tabs at minimum spacing, so a label fits if it fits once the spacing is
    // fully squeezed.
    val fitsOnTabRow: (Dp) -> Boolean = { danmakuWidth -> minTabsWidth + danmakuGap + danmakuWidth <= maxWidth }
    var danmakuOnOwnRow = false
    // E.g. maxWidth 320, minTabsWidth 200, gap 8: a full width of 120 needs 328 and fails, while a
    // short width of 100 needs 308 and fits, giving "发弹幕".
    val danmakuLabel =
        if (fitsOnTabRow(fullDanmakuWidth)) {
            "点我发弹幕"
        } else if (fitsOnTabRow(shortDanmakuWidth)) {
            "发弹幕"
        } else {
            danmakuOnOwnRow = true
            // On its own row, the full label is kept whenever the pill alone fits the width.
            if (fullDanmakuWidth <= maxWidth) "点我发弹幕" else "发弹幕"
        }
    val naturalSpacing = tabSpacing * gapCount
    // rowWidth plus natural spacing, plus the gap and the chosen pill when they share the row.
    var rowWidthWithSpacing = rowWidth + naturalSpacing
    if (!danmakuOnOwnRow) {
        rowWidthWithSpacing = rowWidthWithSpacing + danmakuGap +
            (if (danmakuLabel != "点我发弹幕") shortDanmakuWidth else fullDanmakuWidth)
    }
    // Spreads the leftover width over the gaps, minus the margin, and clamps the result. E.g.
    // maxWidth 320, a total of 330 with natural spacing 2 × 16 = 32 leaves 298 for everything
    // else; (320 - 298 - 1) / 2 = 10.5dp, clamped into [minTabSpacing, tabSpacing]. A zero gap
    // count skips the division.
    val plannedSpacing =
        if (tabGroupCount > 0 && rowWidthWithSpacing > maxWidth) {
            ((maxWidth - (rowWidthWithSpacing - naturalSpacing) - SpacingRoundingMargin) / gapCount)
                .coerceIn(minTabSpacing, tabSpacing)
        } else {
            tabSpacing
        }
    return TabBarLayoutPlan(plannedSpacing, danmakuLabel, danmakuOnOwnRow)
}

/**
 * Draws above sibling layouts in the same parent that keep the default zIndex of 0.
 */
fun Modifier.episodeTabBarAbovePager(): Modifier = zIndex(1f)

/**
 * Counts of 100000 and above are capped to a fixed text; smaller counts are formatted by
 * formatInteractionCount.
 */
fun formatTabCount(count: Int): String {
    if (count >= 100000) {
        return "10万+"
    }
    return formatInteractionCount(count)
}

fun tabCountBadgeTestTag(tabIndex: Int): String = "episode_tab_count_badge_$tabIndex"

/**
 * Index 0 tags the zero-size spacer after the details tab; the other indices follow tabIndex, so
 * the review slot's tag is 1 or 2.
 */
fun tabCountSlotTestTag(tabIndex: Int): String = "episode_tab_count_slot_$tabIndex"

/**
 * 下划线相对分割线的纵向偏移（px）：Tab 文字底部离分割线不超过 [detachThreshold] 时仅上抬 [lift]，
 * 否则贴到文字下方，与文字保持至多 [textGap] 的间隙。
 */
fun tabIndicatorTop(
    textBottomDistance: Float,
    lift: Float,
    indicatorHeight: Float,
    detachThreshold: Float,
    textGap: Float,
): Float {
    // At or below the threshold, the underline keeps the fixed lift and overlaps the divider.
    if (textBottomDistance <= detachThreshold) {
        return -lift
    }
    // E.g. in px, a distance of 30, height 2 and gap 3 give -30 + min(3, 28) = -27, so the
    // underline's top sits 3 below the text bottom. The coercion to 0 only matters when the
    // distance is less than height + gap above the threshold.
    return -textBottomDistance + min(textGap, (textBottomDistance - indicatorHeight).coerceAtLeast(0f))
}
