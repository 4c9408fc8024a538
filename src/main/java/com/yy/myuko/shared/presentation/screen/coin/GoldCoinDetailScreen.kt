/*
 * Renders a gold-coin detail screen made of a balance card, a segmented filter control and a paged
 * list of coin records. GoldCoinDetailScreen binds the view model, collects its one-shot side
 * effects into toasts, and hands the collected state and the model's dispatcher to
 * GoldCoinDetailContent, which holds no screen state of its own. The content picks one of four
 * modes (loading, error, empty, list) from the state and crossfades between them. Filter taps,
 * retries and load-more requests all leave as CoinDetailAction values, and the list scrolls back
 * to the top once a filter change has finished loading.
 */
package com.yy.myuko.shared.presentation.screen.coin

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.ui.foundation.effect.LazyListPaginationEffect
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.lazy.distinctItems
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.top
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.din
import com.yy.myuko.shared.din_medium
import com.yy.myuko.shared.ic_coin_gold
import com.yy.myuko.shared.domain.coin.model.CoinRecord
import com.yy.myuko.shared.domain.coin.model.CoinRecordFilter
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyItem
import com.yy.myuko.shared.presentation.widget.EmptyPlaceholder
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingShown

import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource

// 金币明细页面：余额卡 + 筛选分段控件 + 明细列表
@Composable
fun GoldCoinDetailScreen(
    onBack: () -> Unit,
    model: CoinDetailViewModel = viewModel {
        // The factory runs only when the caller passes no model; viewModel then reuses one
        // instance for this owner instead of building a new one on every recomposition.
        CoinDetailViewModel()
    },
) {
    val state by model.stateCollectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    // Keyed on the model, so side-effect collection restarts if a different model instance is
    // passed, and it is cancelled when the screen leaves composition.
    LaunchedEffect(model) {
        model.sideEffects.collect(CoinDetailSideEffectCollector(toaster))
    }
    // The model's dispatcher is forwarded as-is, so every action from the content goes straight to
    // the model.
    GoldCoinDetailContent(
        state = state,
        onAction = model::dispatchAction,
        onBack = onBack,
    )
}

@Composable
fun GoldCoinDetailContent(
    state: CoinDetailState,
    onAction: (CoinDetailAction) -> Unit,
    onBack: () -> Unit,
) {
    // One DIN family is built here and shared by the balance figure and every record amount, so
    // the fonts are loaded once per screen.
    val moneyNumberFontFamily = rememberDinFontFamily()
    val totalColumnModifier = Modifier
        .fillMaxSize()
        .background(MyukoTheme.colorScheme.bgColorPage)
    Column(
        modifier = totalColumnModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(title = "金币明细", onBack = onBack)
        // balance is nullable; the card shows "--" until a value arrives.
        GoldCoinBalanceCard(balance = state.balance, family = moneyNumberFontFamily)

        // 顶部圆角的明细区域，占满剩余高度，底部让出系统导航栏
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(MyukoTheme.shapes.medium.top())
                .background(MyukoTheme.colorScheme.bgColorSecondaryPage)
                .padding(MyukoTheme.paddings.huge)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            horizontalAlignment = Alignment.Start,
        ) {
            // The order of the enum entries fixes each pill's index, which the sliding indicator
            // uses to compute its offset.
            CoinSegmentedTabs(
                items = CoinRecordFilter.entries,
                selected = state.selectedFilter,
                onSelect = { onAction(CoinDetailAction.SelectFilter(it)) },
            )
            // 用内容模式驱动 Crossfade，在加载 / 空 / 错误 / 列表之间淡入淡出
            val rawContentMode = getContentMode(state)
            // When this returns true the mode below is forced to Loading whatever the raw mode is,
            // so how long the indicator stays up is decided by this helper rather than by the
            // state alone.
            val shown = rememberPageLoadingShown(loading = rawContentMode == CoinContentMode.Loading)
            // Computed again from the same state, so it always equals rawContentMode.
            val rawTransitionMode = getContentMode(state)
            // Example: records have just arrived, so the raw mode is List, but shown is still
            // true; the Crossfade keeps Loading until shown turns false.
            val transitionMode = if (shown) CoinContentMode.Loading else rawTransitionMode
            // Only a change of mode starts a fade; new records or footer changes inside List mode
            // update in place without fading.
            Crossfade(
                targetState = transitionMode,
                animationSpec = tween(durationMillis = 220),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                label = "coin-tab-content",
            ) { mode ->
                when (mode) {
                    CoinContentMode.Loading -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        PageLoadingIndicator()
                    }
                    CoinContentMode.Error -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Retry from the error placeholder dispatches Refresh, which is the only
                        // way out of Error besides a filter change.
                        StatusPlaceholder(
                            state = StatusState.Error({ onAction(CoinDetailAction.Refresh) }),
                        )
                    }
                    CoinContentMode.Empty -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        EmptyPlaceholder(
                            icon = AppIcons.EmptyItem,
                            text = "暂时没有金币明细",
                        )
                    }
                    // The list gets the whole state because it needs paging flags, the filter and
                    // the loading flag as well as the records.
                    CoinContentMode.List -> CoinRecordList(
                        state = state,
                        onAction = onAction,
                        family = moneyNumberFontFamily,
                    )
                }
            }
        }
    }
}

@Composable
private fun rememberDinFontFamily(): FontFamily {
    val regular = Font(Res.font.din, FontWeight.Normal)
    val medium = Font(Res.font.din_medium, FontWeight.Medium)
    // Keyed on both fonts, so the FontFamily is rebuilt only when a loaded Font changes, not on
    // every recomposition.
    return remember(regular, medium) { FontFamily(regular, medium) }
}

/**
 * Checks run in priority order Loading, Error, Empty, List. Loading and Error apply only while
 * there are no records, so a refresh or failure with data already shown keeps the list. Example:
 * isLoading true with 5 records gives List; isLoading false, isLoadFailed true and 0 records gives
 * Error.
 */
private fun getContentMode(state: CoinDetailState): CoinContentMode {
    if (state.isLoading && state.records.isEmpty()) {
        return CoinContentMode.Loading
    }
    if (state.isLoadFailed && state.records.isEmpty()) {
        return CoinContentMode.Error
    }
    if (state.records.isEmpty()) {
        return CoinContentMode.Empty
    }
    return CoinContentMode.List
}

/**
 * Shows the balance over a gold gradient with a faded coin image at the right edge.
 */
@Composable
private fun GoldCoinBalanceCard(
    balance: Long?,
    family: FontFamily,
) {
    // 金币余额卡：从左到右的金色渐变背景
    val goldGradient = Brush.horizontalGradient(
        colors = listOf(
            Color(0xFFFFE9AC),
            Color(0xFFF7BF68),
        ),
    )
    // Modifier order matters: the first two paddings form an outer margin, the gradient is drawn
    // inside that margin, and the last padding insets the text inside the gradient.
    val balanceCardModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = MyukoTheme.paddings.huge)
        .padding(bottom = MyukoTheme.paddings.huge)
        .background(brush = goldGradient, shape = MyukoTheme.shapes.mediumSmall)
        .padding(MyukoTheme.paddings.huge)
    // A Box lets the coin image overlay the text column instead of taking its own space.
    Box(
        modifier = balanceCardModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            horizontalAlignment = Alignment.Start,
        ) {
            SingleText(
                text = "当前余额(枚)",
                style = MyukoTheme.typography.labelLarge,
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
            )
            // A null balance renders as "--"; any other value is printed as its plain decimal
            // digits.
            SingleText(
                text = balance?.let { "$it" } ?: "--",
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                fontSize = 32.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = family,
            )
        }
        // 装饰图：金币图标靠右半透明显示
        Image(
            painter = painterResource(Res.drawable.ic_coin_gold),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .offset(x = MyukoTheme.paddings.mediumLarge)
                .size(90.dp)
                .alpha(0.5f),
        )
    }
}

// 分段控件：选中背景随选中项滑动，文字颜色用 animateColorAsState 过渡
@Composable
private fun CoinSegmentedTabs(
    items: List<CoinRecordFilter>,
    selected: CoinRecordFilter,
    onSelect: (CoinRecordFilter) -> Unit,
) {
    // Density converts the measured pixel width into dp for the indicator's width and offset.
    val density = LocalDensity.current
    // Clamped to at least 1 so the width division below cannot divide by zero when items is empty.
    val pillCount = items.size.coerceAtLeast(1)
    // indexOf returns -1 when selected is not among items; clamping to 0 puts the indicator on the
    // first pill.
    val selectedIdx = items.indexOf(selected).coerceAtLeast(0)
    // Holds the width of the whole control as reported by onSizeChanged, not of one pill; it stays
    // 0 until the first layout pass.
    var itemWidthPx by remember { mutableStateOf(0) }
    // Integer division splits the control evenly. Example: 1000 px across 3 filters gives 333 px
    // per pill, converted to dp.
    val pillWidth = with(density) { (itemWidthPx / pillCount).toDp() }
    // Example: with 333 px pills and the third filter selected, the target offset is 666 px in dp.
    val targetOffset = pillWidth * selectedIdx
    // The spring moves the indicator toward the target and retargets smoothly if the selection
    // changes mid-animation.
    val animatedOffset by animateDpAsState(
        targetValue = targetOffset,
        animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
        label = "coin-tab-indicator",
    )
    // IntrinsicSize.Min sizes the box to the Row's content height, so the indicator's
    // fillMaxHeight matches the tab height instead of stretching.
    val tabsContainerModifier = Modifier
        .fillMaxWidth()
        .height(IntrinsicSize.Min)
        .clip(MyukoTheme.shapes.mediumSmall)
        .background(MyukoTheme.colorScheme.bgColorSecondaryPage)
        .onSizeChanged { size -> itemWidthPx = size.width }
    // Children stack in order, so the indicator is drawn first and the tab labels sit on top of
    // it.
    Box(
        modifier = tabsContainerModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // 滑动的选中背景
        if (itemWidthPx > 0) {
            // The extraSmall padding insets the pill inside its slot, leaving a gap around the
            // highlight; clip comes after padding so the rounding applies to the inset shape.
            val indicatorModifier = Modifier
                .offset(x = animatedOffset)
                .width(pillWidth)
                .fillMaxHeight()
                .padding(MyukoTheme.paddings.extraSmall)
                .clip(MyukoTheme.shapes.smallMedium)
                .background(MyukoTheme.colorScheme.bgColorContainer)
            // Drawn only once the width is known, which avoids a zero-width pill at offset 0 on
            // the first frame.
            Box(modifier = indicatorModifier)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab animates its own text color, with a label made unique by the filter name.
            items.forEach { item ->
                val textColor by animateColorAsState(
                    targetValue = if (item == selected) {
                        MyukoTheme.colorScheme.textAndIconColorPrimary
                    } else {
                        MyukoTheme.colorScheme.textAndIconColorAverage
                    },
                    label = "tab-text-${item.name}",
                )
                // weight(1f) gives every tab an equal share of the width, which matches the equal
                // split used for pillWidth.
                val tabItemModifier = Modifier
                    .weight(1f)
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                    ) { onSelect(item) }
                    .padding(MyukoTheme.paddings.medium)
                Box(
                    modifier = tabItemModifier,
                    contentAlignment = Alignment.Center,
                ) {
                    SingleText(
                        text = item.label,
                        color = textColor,
                        fontWeight = FontWeight.Medium,
                        style = MyukoTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Shows the records with dividers, reports load-more requests near the end, and appends a loading
 * or no-more footer.
 */
@Composable
private fun CoinRecordList(
    state: CoinDetailState,
    onAction: (CoinDetailAction) -> Unit,
    family: FontFamily,
) {
    // Scroll position lives in this composable, so it is lost whenever the Crossfade swaps the
    // list out for another mode.
    val listState = rememberLazyListState()
    // 切换筛选后，等加载结束（isLoading=false）再把列表滚回顶部
    var appliedFilter by remember { mutableStateOf(state.selectedFilter) }
    // Keyed on both the filter and the loading flag. Example: switching from filter A to B changes
    // the key, but nothing happens while isLoading is true; when loading ends, appliedFilter
    // becomes B and the list jumps to the first item. A freshly composed list starts with
    // appliedFilter equal to the current filter, so it does not scroll.
    LaunchedEffect(state.selectedFilter, state.isLoading) {
        if (state.isLoading.not() && appliedFilter != state.selectedFilter) {
            appliedFilter = state.selectedFilter
            listState.scrollToItem(0)
        }
    }
    // The effect may fire repeatedly near the end, and the guard in onLoadMore drops calls when
    // nothing is left or a page is already loading.
    LazyListPaginationEffect(
        listState = listState,
        threshold = 3,
        onLoadMore = { if (state.hasMore && state.isLoadingMore.not()) onAction(CoinDetailAction.LoadMore) },
    )
    // These values come from the state passed to this composition and are reused by the list and
    // footers below.
    val records = state.records
    val isLoadingMore = state.isLoadingMore
    val hasMore = state.hasMore
    val listModifier = Modifier
        .fillMaxSize()
        .clip(MyukoTheme.shapes.mediumSmall)
        .background(MyukoTheme.colorScheme.bgColorContainer)
        .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large)
    val listArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large)
    LazyColumn(
        modifier = listModifier,
        state = listState,
        verticalArrangement = listArrangement,
    ) {
        // Items are keyed by record id, which lets animateItem follow a record as it moves instead
        // of treating it as new.
        distinctItems(records, key = { it.id }) { record ->
            Column(
                modifier = animateFeedItem(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                /**
                 * Every row is wrapped in a Column so it can hold the divider that follows it.
                 */
                CoinRecordRow(record = record, family = family)
                // 最后一条记录下方不画分隔线
                if (record === records.last()) return@Column
                /**
                 * Reached only for records that are not the last one, because the line above
                 * returns early when the record is the same instance as records.last().
                 */
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = MyukoTheme.colorScheme.componentStroke,
                )
            }
        }
        // The loading footer has a fixed key, so it stays one stable item while a page loads.
        if (isLoadingMore) {
            item(key = "coin_loading_more") {
                loadingMoreIndicatorItem()
            }
        }
        // The no-more footer needs at least one record, so an empty list never shows only the end
        // marker.
        if (!hasMore && records.isNotEmpty()) {
            item(key = "coin_no_more_footer") {
                noMoreFooterItem()
            }
        }
    }
}

// 列表项的进场、位移、退场动画，使用主题中的 feed item 动画参数
@Composable
internal fun LazyItemScope.animateFeedItem(): Modifier {
    // Reads the feed-item motion specs from the theme so every list using this modifier animates
    // the same way.
    val motionScheme = MyukoTheme.motionScheme
    val fadeInSpec = motionScheme.feedItemFadeInSpec
    val placementSpec = motionScheme.feedItemPlacementSpec
    val fadeOutSpec = motionScheme.feedItemFadeOutSpec
    // animateItem applies fade-in on insert, placement on reorder and fade-out on removal, so it
    // only works on items that have a key.
    return Modifier.animateItem(
        fadeInSpec = fadeInSpec,
        placementSpec = placementSpec,
        fadeOutSpec = fadeOutSpec,
    )
}

/**
 * Shows a record's title and time on the left and its signed amount on the right.
 */
@Composable
private fun CoinRecordRow(record: CoinRecord, family: FontFamily) {
    // The title is recomputed only when the remark or type name changes, not on every
    // recomposition of the row.
    val title = remember(record.remark, record.typeName) {
        coinRecordDisplayTitle(record.remark, record.typeName)
    }
    // Time formatting is cached per createdAt value.
    val dateTick = remember(record.createdAt) {
        formatCoinRecordTime(record.createdAt)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column take the leftover width, which keeps the amount pinned
        // to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            horizontalAlignment = Alignment.Start,
        ) {
            SingleText(
                text = title,
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                fontWeight = FontWeight.Medium,
                style = MyukoTheme.typography.bodyMedium,
            )
            SingleText(
                text = dateTick,
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.labelLarge,
            )
        }
        // Amount text comes ready-formatted from the record; only its color depends on isIncome.
        SingleText(
            text = record.formattedAmount,
            // 收入用 warning-color，支出用 error 红
            color = if (record.isIncome) {
                MyukoTheme.colorScheme.warningColor
            } else {
                MyukoTheme.colorScheme.errorColor
            },
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = family,
            lineHeight = 22.sp,
        )
    }
}
