/*
 * Shows an episode picker: episodes are split into fixed-size pages, one page is shown at a time
 * as a grid or a list, and tapping an item reports it upward while it is highlighted locally at
 * once. EpisodeGridContent holds the page index, the sort direction (unless a caller overrides
 * it), a pending highlight and a follow-playing flag, and builds the shown page from them.
 * EpisodeRangeTabs and SortToggle hold no selection state of their own and send page picks and
 * sort toggles back through callbacks. Grid or list is chosen by the share of long episode names.
 * Several effects keep the scroll position on the playing episode, or reset it to the top after
 * the sort direction changes.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.lazy.distinctItems
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.PlayAscending
import com.yy.myuko.shared.presentation.res.icon.PlayDescending
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeNameMockDebug
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.chipLabel
import com.yy.myuko.shared.presentation.screen.episode.model.gridLabel
import com.yy.myuko.shared.presentation.screen.episode.player.panel.EpisodeItem
import com.yy.myuko.shared.presentation.screen.episode.season.SeasonTabRow
import kotlin.math.roundToInt

/**
 * Minimum cell width for GridCells.Adaptive, so the column count is however many cells of at least
 * this width fit the available width.
 */
private val EpisodeGridCellMinSize = 72.dp
/**
 * Width of each edge fade on the range tabs; rangeTabsEdgeFade caps it at half the row width.
 */
private val RangeTabsEdgeFadeWidth = 20.dp

/**
 * 通用选集内容区。
 *
 * 不预设外层 padding / 容器尺寸，由调用方在外层决定。
 *
 * 包含：
 * - 分季 tab
 * - 排序切换（升序 / 降序）+ 按 [rangeSize] 集分段的 tab（仅切换显示的分段）
 * - 视图模式：[determineEpisodeDisplayMode] 判定网格 / 列表
 * - 选集项：[EpisodeItem] + 当前集高亮 + VIP 标签
 */
@Composable
fun EpisodeGridContent(
    episodes: List<EpisodeUiItem>,
    currentEpisodeNum: Int,
    onSelectEpisode: (EpisodeUiItem) -> Unit,
    modifier: Modifier = Modifier,
    /**
     * 视图模式覆盖：
     * - null（默认）：本组件按 [determineEpisodeDisplayMode] 自计算
     * - 非 null：使用外部传入的视图模式，跳过自计算
     */
    mode: EpisodeDisplayMode? = null,
    title: String? = null,
    rangeSize: Int = 50,
    /** 是否显示排序切换。 */
    showSortToggle: Boolean = true,
    /**
     * 排序方向覆盖：
     * - null（默认）：沿用组件内部 [sortDescState]，本组件自管
     * - 非 null：禁用内部状态，外层接管排序方向
     */
    descendingOverride: Boolean? = null,
    /**
     * 自定义排序切换回调：
     * - 与 [descendingOverride] 配套使用（外层管理排序状态时由外层接管切换）
     * - 默认空（沿用组件内部 [sortDescState]）
     */
    onToggleSort: () -> Unit = {},
    /**
     * 选集项容器色，默认 `brandColorContainer`。
     */
    containerColor: Color = MyukoTheme.colorScheme.brandColorContainer,
    /**
     * 选集项底色，默认 `bgColorSecondaryPage`。
     */
    bgColor: Color = MyukoTheme.colorScheme.bgColorSecondaryPage,
    /**
     * 分季 tab 与分集文字色（网格/列表共用），默认 `textAndIconColorPrimary`。
     */
    textColor: Color = MyukoTheme.colorScheme.textAndIconColorPrimary,
    /**
     * 透传给 [EpisodeItem] 的标志（默认 true）。
     */
    itemFlag: Boolean = true,
    /**
     * 作用在分季 tab、分集头部与分段 tab 上的 modifier。
     */
    contentModifier: Modifier = Modifier,
    bottomPadding: Dp = 0.dp,
) {
    // A non-null mode skips the name check entirely; otherwise the result is cached per episodes
    // list, so it is recomputed only when that list changes.
    val resolvedMode = mode ?: remember(episodes) { determineEpisodeDisplayMode(episodes) }
    val isGrid = resolvedMode == EpisodeDisplayMode.Grid

    // 内部排序状态：外层未传 [descendingOverride] 时由本组件自管（默认升序）；
    // 传入非 null 时禁用内部状态，由外层接管排序方向
    val sortDescState = rememberSaveable { mutableStateOf(false) }
    // Read once per composition so the toggle lambda below decides between internal and external
    // handling from the same value used for isDescending.
    val externalDesc = descendingOverride
    val isDescending = externalDesc ?: sortDescState.value
    // With no override this flips the saved internal flag; with an override, onToggleSort is
    // called and the new direction takes effect only when the caller passes a different
    // descendingOverride.
    val onToggleSortInternal: () -> Unit = {
        if (externalDesc == null) {
            sortDescState.value = !sortDescState.value
        } else {
            onToggleSort()
        }
    }

    val gridState = rememberLazyGridState()
    val listState = rememberLazyListState()

    // 乐观反馈：点击瞬间本地高亮被点的集，不等 currentEpisodeNum 回流。
    // 外部 currentEpisodeNum 变化，或 1.5s 后自动清除，避免卡住。
    var pendingEpisodeNum by remember { mutableStateOf<Int?>(null) }
    // Any new currentEpisodeNum from the caller drops the optimistic highlight, so the confirmed
    // value wins as soon as it arrives.
    androidx.compose.runtime.LaunchedEffect(currentEpisodeNum) {
        pendingEpisodeNum = null
    }
    // Keyed on the pending value, so each new tap restarts the 1.5 s timer; after it, the
    // highlight falls back to currentEpisodeNum even if the caller never confirms.
    androidx.compose.runtime.LaunchedEffect(pendingEpisodeNum) {
        if (pendingEpisodeNum != null) {
            kotlinx.coroutines.delay(1500L)
            pendingEpisodeNum = null
        }
    }
    // Example: currentEpisodeNum is 3 and the user taps 7, so 7 is highlighted until the parent
    // reports a new episode or 1.5 s pass.
    val highlightEpisodeNum = pendingEpisodeNum ?: currentEpisodeNum
    val handleSelectEpisode: (EpisodeUiItem) -> Unit = { episode ->
        pendingEpisodeNum = episode.episodeNum
        onSelectEpisode(episode)
    }

    // The effects below read the playing episode through this, so they use the latest value
    // without restarting every time the playing episode changes.
    val latestSelectedEpisodeNum by rememberUpdatedState(currentEpisodeNum)
    val episodePages = remember(episodes, rangeSize) {
        // Pages hold positions, not episode numbers: with rangeSize 50, page 0 is the first 50
        // list entries whatever their episodeNum values are.
        episodes.chunked(rangeSize)
    }
    val ranges = remember(episodePages, rangeSize) {
        buildRanges(episodePages, rangeSize)
    }
    // Saved across recreation but reset whenever the page count changes; it starts on the page
    // that holds the playing episode, or page 0 if none does.
    var selectedPageIndex by rememberSaveable(episodePages.size) {
        mutableIntStateOf(pageIndexFor(episodePages, currentEpisodeNum))
    }
    // 是否正处于“跟随当前播放集自动定位”模式；切换排序时关闭，手动切段时重新开启。
    var followPlaying by remember { mutableStateOf(true) }

    // 切段只切换“显示哪一段分集”，高亮仍基于绝对集号；切段后滚动到当前集在该段内的位置。
    val onSelectPlayRange = { pageIndex: Int ->
        if (pageIndex != selectedPageIndex) {
            // A manual page pick turns following back on; the page is still shown in the current
            // sort direction.
            followPlaying = true
            selectedPageIndex = pageIndex
            val pageEpisodes = episodePages.getOrElse(pageIndex) { emptyList() }
            val orderedPageEpisodes = if (isDescending) pageEpisodes.reversed() else pageEpisodes
            // Finds where the playing episode sits in the newly shown page, or index 0 when it is
            // on another page; requestScrollToItem applies that position on the next layout.
            val targetIndex = episodeScrollTargetIndex(orderedPageEpisodes, latestSelectedEpisodeNum)
            if (isGrid) gridState.requestScrollToItem(targetIndex) else listState.requestScrollToItem(targetIndex)
        }
    }

    // 分段变化时重新跟随当前集，并定位到当前集所在段。
    androidx.compose.runtime.LaunchedEffect(episodePages) {
        // Runs on first composition and whenever the page lists change, moving to the page that
        // now holds the playing episode.
        followPlaying = true
        selectedPageIndex = pageIndexFor(episodePages, latestSelectedEpisodeNum)
    }
    // 排序方向变化时停止跟随：降序选末段，升序选首段。
    val lastSortDesc = remember { EpisodeSortMemo(isDescending) }
    // Compared during composition rather than in an effect, so the page index is switched in the
    // same pass that shows the new direction and no frame shows the old page in the new order.
    // Example: with 3 pages, switching to descending selects page 2.
    if (lastSortDesc.isDesc != isDescending) {
        lastSortDesc.isDesc = isDescending
        followPlaying = false
        selectedPageIndex = firstPageIndexForSort(isDescending, episodePages.size)
    }

    // 当前段的展示集
    val pageIndex = selectedPageIndex
    // getOrNull covers an index that points past the current pages, such as just after the list
    // shrinks, by showing an empty page.
    val focusedEpisodes = (episodePages.getOrNull(pageIndex) ?: emptyList())
    // 排序仅翻转当前段内的显示顺序
    val displayEpisodes = remember(focusedEpisodes, isDescending) {
        // Only the shown page is reversed, so descending page 2 of 120 episodes lists entries 120
        // down to 101.
        if (isDescending) focusedEpisodes.reversed() else focusedEpisodes
    }
    // 跟随时滚动到当前集：当前集在本段内时动画滚动，否则直接跳转；不跟随时回到顶部。
    androidx.compose.runtime.LaunchedEffect(displayEpisodes, isGrid, followPlaying) {
        // After a sort change the view jumps to the top, so the first item shown is the first of
        // the reversed or restored page.
        if (!followPlaying) {
            if (isGrid) gridState.scrollToItem(0) else listState.scrollToItem(0)
            return@LaunchedEffect
        }

        // When the playing episode is not on this page, the index falls back to 0, and the check
        // below is then false.
        val currentIndex = episodeScrollTargetIndex(displayEpisodes, latestSelectedEpisodeNum)
        // True only when the playing episode is really in this page; then the scroll is animated,
        // while a fallback to index 0 jumps without animation.
        val targetFullyVisible = displayEpisodes.getOrNull(currentIndex)?.episodeNum == latestSelectedEpisodeNum
        if (isGrid) {
            if (targetFullyVisible) {
                gridState.animateScrollToItem(currentIndex)
            } else {
                gridState.scrollToItem(currentIndex)
            }
        } else {
            if (targetFullyVisible) {
                listState.animateScrollToItem(currentIndex)
            } else {
                listState.scrollToItem(currentIndex)
            }
        }
    }

    // 外层为 Column，容器尺寸由调用方决定
    Column(modifier = modifier) {
        // 分季 tab
        SeasonTabRow(
            modifier = contentModifier.padding(bottom = MyukoTheme.paddings.large),
            textColor = textColor,
            selectedColor = MyukoTheme.colorScheme.brandColor,
        )

        // 分集头部：有 title 时为标题 + 升降序一行，下方再显示分段 tab；
        // 没有 title 时降级为分段 tab + 升降序的紧凑行
        if (!title.isNullOrEmpty()) {
            // weight(1f, fill = false) 避免标题把升降序按钮挤出
            Row(
                modifier = contentModifier
                    .fillMaxWidth()
                    .padding(bottom = MyukoTheme.paddings.medium),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f, fill = false) lets a long title shrink without taking space that is
                // not needed, so the sort toggle keeps its width.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    style = MyukoTheme.typography.bodySmall,
                )
                if (showSortToggle) {
                    SortToggle(descending = isDescending, onToggle = onToggleSortInternal)
                }
            }
            // Range tabs appear only when there is more than one page; a single page needs no
            // switching.
            if (ranges.size > 1) {
                EpisodeRangeTabs(
                    ranges = ranges,
                    selectedIndex = selectedPageIndex,
                    onSelect = onSelectPlayRange,
                    modifier = contentModifier
                        .fillMaxWidth()
                        .padding(vertical = MyukoTheme.paddings.medium),
                )
            }
        } else if (showSortToggle || ranges.size > 1) {
            // Compact header used when there is no title; it is drawn only if it has something to
            // show.
            Row(
                modifier = contentModifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 跳转与升序分开；跳转区过长时可单独滚动，排序图标保持固定可见。
                if (ranges.size > 1) {
                    EpisodeRangeTabs(
                        ranges = ranges,
                        selectedIndex = selectedPageIndex,
                        onSelect = onSelectPlayRange,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("episode_range_tabs"),
                    )
                } else {
                    // Fills the place of the missing tabs so the sort toggle still sits at the
                    // right end of the row.
                    Spacer(modifier = Modifier.weight(1f))
                }
                if (showSortToggle) {
                    // The gap is added only between tabs and toggle, not before a toggle standing
                    // alone.
                    if (ranges.size > 1) Spacer(modifier = Modifier.width(MyukoTheme.paddings.large))
                    SortToggle(descending = isDescending, onToggle = onToggleSortInternal)
                }
            }
            // contentModifier is used here as well, so any caller-supplied horizontal padding also
            // applies to this gap.
            Spacer(modifier = contentModifier.fillMaxWidth().height(MyukoTheme.paddings.huge))
        }

        // Covers both an empty episodes list and a page index past the end.
        if (displayEpisodes.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "暂无选集",
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    style = MyukoTheme.typography.bodyMedium,
                )
            }
        } else if (isGrid) {
            // 网格模式：按最小格宽自适应列数，行 / 列间距均为 MyukoTheme.paddings.large
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = EpisodeGridCellMinSize),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(
                    bottom = MyukoTheme.paddings.medium + bottomPadding,
                ),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            ) {
                // distinctItems：保证 key 唯一
                distinctItems(
                    items = displayEpisodes,
                    key = { it.episodeNum },
                ) { episode ->
                    // isPressed instant pressed：按下立即高亮，抬起立即取消
                    val isPressed = remember { mutableStateOf(false) }
                    // Highlighted while a finger is down on it or when it is the pending or
                    // playing episode; the same value feeds the selected semantics for
                    // accessibility.
                    val isHighlighted = isPressed.value || episode.episodeNum == highlightEpisodeNum
                    // Grid cells use gridLabel, while the list branch uses chipLabel and sets
                    // checkSelectedIdentifier to true.
                    EpisodeItem(
                        itemText = episode.gridLabel(),
                        isVip = episode.isVipOnly,
                        checkSelectedIdentifier = false,
                        isCurrentEpisode = isHighlighted,
                        containerColor = containerColor,
                        bgColor = bgColor,
                        modifier = Modifier
                            .semantics { selected = isHighlighted }
                            .instantPressed(isPressed),
                        textOnContainerColor = textColor,
                        itemFlag = itemFlag,
                        onClick = { handleSelectEpisode(episode) },
                    )
                }
            }
        } else {
            // 列表模式：填满宽度并占据剩余高度
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                state = listState,
                contentPadding = PaddingValues(bottom = bottomPadding),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            ) {
                // distinctItems：保证 key 唯一
                distinctItems(
                    items = displayEpisodes,
                    key = { it.episodeNum },
                ) { episode ->
                    // isPressed instant pressed：按下立即高亮，抬起立即取消
                    val isPressed = remember { mutableStateOf(false) }
                    // Same highlight rule as the grid cells: pressed, pending or playing.
                    val isHighlighted = isPressed.value || episode.episodeNum == highlightEpisodeNum
                    EpisodeItem(
                        itemText = episode.chipLabel(),
                        isVip = episode.isVipOnly,
                        checkSelectedIdentifier = true,
                        isCurrentEpisode = isHighlighted,
                        containerColor = containerColor,
                        bgColor = bgColor,
                        modifier = Modifier
                            .semantics { selected = isHighlighted }
                            .instantPressed(isPressed),
                        textOnContainerColor = textColor,
                        itemFlag = itemFlag,
                        onClick = { handleSelectEpisode(episode) },
                    )
                }
            }
        }
    }
}

/** 分集分段 tab：单行横向滚动，两端按可滚方向渐隐。 */
@Composable
fun EpisodeRangeTabs(
    ranges: List<EpisodeRange>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scrollState = rememberScrollState()
    // Maps tab index to its horizontal pixel span inside the scrolled row; keyed on ranges, so
    // spans from an old set of tabs are dropped.
    val tabBounds = remember(ranges) { androidx.compose.runtime.mutableStateMapOf<Int, IntRange>() }
    // Null until the selected tab has been placed once, and the effect below waits for it.
    val selectedExtent = tabBounds[selectedIndex]
    // 选中 tab 变化时把它尽量居中；viewport 尚未测量（0）时跳过，等真实值到来后再滚动。
    androidx.compose.runtime.LaunchedEffect(selectedIndex, selectedExtent, scrollState.viewportSize) {
        // The effect also restarts when the span or viewport width changes, so skipping here is
        // retried once real values arrive.
        val selected = selectedExtent ?: return@LaunchedEffect
        val viewportWidth = scrollState.viewportSize
        if (viewportWidth <= 0) return@LaunchedEffect
        // Centres the tab's midpoint in the viewport. Example: span 300..380 and viewport 200 give
        // 340 − 100 = 240, clamped to 0..maxValue, so tabs near the ends scroll only as far as the
        // content allows.
        val targetOffset = ((selected.first + selected.last) / 2 - viewportWidth / 2)
            .coerceIn(0, scrollState.maxValue)
        scrollState.animateScrollTo(targetOffset)
    }
    Row(
        modifier = modifier
            .rangeTabsEdgeFade(scrollState)
            .horizontalScroll(scrollState),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.colossal),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each tab has its own press state, so only the touched tab lights up while held.
        ranges.forEachIndexed { index, range ->
            val isPressed = remember { mutableStateOf(false) }
            // Brand colour shows for the selected tab or a pressed one, but the medium font weight
            // below marks only the real selection.
            val selected = index == selectedIndex || isPressed.value
            val label = range.label
            Text(
                text = label,
                modifier = Modifier
                    .onPlaced { coordinates ->
                        val position = coordinates.positionInParent().x.roundToInt()
                        // Positions are relative to the row inside the scroll container, which is
                        // the same space as scrollState offsets, so they can be compared with
                        // scrollState.value directly.
                        val bounds = position..(position + coordinates.size.width)
                        // Written only when the span changes, so repeated placement with equal
                        // bounds does not change the map or restart the centring effect.
                        if (tabBounds[index] != bounds) tabBounds[index] = bounds
                    }
                    .instantPressed(isPressed)
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        onClick = { onSelect(index) },
                    ),
                color = if (selected) {
                    MyukoTheme.colorScheme.brandColor
                } else {
                    MyukoTheme.colorScheme.textAndIconColorAverage
                },
                fontWeight = if (index == selectedIndex) FontWeight.Medium else FontWeight.Normal,
                softWrap = false,
                maxLines = 1,
                style = MyukoTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * 排序切换按钮：icon + 文字组合。
 * icon tint 为 `Color.Unspecified`，颜色由生成图标时传入的两种颜色决定。
 */
@Composable
fun SortToggle(
    descending: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The colours are read from the theme on each composition so the icons below can be rebuilt
    // when either one changes.
    val iconColor = MyukoTheme.colorScheme
    val iconPrimary = iconColor.brandColor
    val iconSecondary = iconColor.textAndIconColorAverage
    val currentIcon = remember(descending, iconPrimary, iconSecondary) {
        // The icon is built with the brand and average colours baked in, which is why the Icon
        // below draws it with an unspecified tint.
        if (descending) AppIcons.PlayDescending(iconPrimary, iconSecondary)
        else AppIcons.PlayAscending(iconPrimary, iconSecondary)
    }
    // The clip comes before clickable, so the focus indication is drawn inside the small rounded
    // shape.
    Row(
        modifier = modifier
            .clip(MyukoTheme.shapes.small)
            .clickable(interactionSource = null, indication = LocalFocusRingOnlyIndication.current, onClick = onToggle),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(
            imageVector = currentIcon,
            contentDescription = "排序",
            modifier = Modifier.size(MyukoTheme.paddings.huge),
            tint = Color.Unspecified,
        )
        Spacer(Modifier.width(MyukoTheme.paddings.extraSmall))
        Text(
            text = if (descending) "降序" else "升序",
            color = iconColor.textAndIconColorAverage,
            softWrap = false,
            maxLines = 1,
            style = MyukoTheme.typography.bodySmall,
        )
    }
}

/**
 * Labels follow list positions, not episodeNum. Example: 120 episodes with rangeSize 50 give pages
 * of 50, 50 and 20, and so ranges 1–50, 51–100 and 101–120.
 */
private fun buildRanges(
    episodePages: List<List<EpisodeUiItem>>,
    rangeSize: Int,
): List<EpisodeRange> {
    if (episodePages.isEmpty()) {
        return emptyList()
    }
    return episodePages.mapIndexed { index, page ->
        val start = index * rangeSize
        // Uses page.size instead of rangeSize so the last, shorter page ends at the true count.
        EpisodeRange(start + 1, start + page.size)
    }
}

/** 按分集名称判定视图模式；名称为空白时用展示名。 */
fun determineEpisodeDisplayMode(episodes: List<EpisodeUiItem>): EpisodeDisplayMode {
    // Each name is taken from episodeName, or from displayName when episodeName is blank, and
    // passed through EpisodeNameMockDebug.apply with the episode number before it is measured.
    return determineEpisodeDisplayModeByNames(
        episodes.map { item ->
            EpisodeNameMockDebug.apply(item.episodeName.ifBlank { item.displayName }, item.episodeNum)
        }
    )
}

/** 去掉首尾空白后长度超过 6 的名称占一半以上时用列表，否则（含空列表）用网格。 */
fun determineEpisodeDisplayModeByNames(episodeNames: List<String>): EpisodeDisplayMode {
    // An empty list shows a grid; this also keeps the division below from running with size 0.
    if (episodeNames.isEmpty()) {
        return EpisodeDisplayMode.Grid
    }
    val longNameCount = episodeNames.count { it.trim().length > 6 }
    // The share must be strictly over half. Example: 3 long names of 5 give 0.6, so a list is
    // used; 2 of 4 give exactly 0.5, so a grid is used.
    return if (longNameCount.toFloat() / episodeNames.size > 0.5f) {
        EpisodeDisplayMode.List
    } else {
        EpisodeDisplayMode.Grid
    }
}

/** 当前集在展示列表中的下标；找不到时为 0。 */
fun episodeScrollTargetIndex(
    displayEpisodes: List<EpisodeUiItem>,
    episodeNum: Int,
): Int {
    // indexOfFirst gives −1 when the episode is missing, and that is raised to 0, so callers
    // always get a valid start index for a non-empty list.
    return displayEpisodes.indexOfFirst { it.episodeNum == episodeNum }.coerceAtLeast(0)
}

/** 降序时选末段，升序时选首段。 */
fun firstPageIndexForSort(descending: Boolean, pageCount: Int): Int {
    // Example: 3 pages in descending order give 2; a page count of 0 gives 0 in both directions.
    return if (descending) (pageCount - 1).coerceAtLeast(0) else 0
}

/** 按下立即把 [pressed] 置为 true，抬起或取消时置回 false。 */
fun Modifier.instantPressed(pressed: MutableState<Boolean>): Modifier =
    pointerInput(pressed) {
        // Each gesture sets the state on press and clears it on release, one gesture after another
        // for as long as the modifier is attached.
        awaitEachGesture {
            // requireUnconsumed = false lets the press register even when another handler, such as
            // clickable, has already consumed the down event.
            awaitFirstDown(requireUnconsumed = false)
            pressed.value = true
            try {
                waitForUpOrCancellation()
            } finally {
                // The finally also runs when the coroutine is cancelled, such as when the item
                // leaves composition or the key changes, so the highlight cannot stay on.
                pressed.value = false
            }
        }
    }

private fun pageIndexFor(
    episodePages: List<List<EpisodeUiItem>>,
    episodeNum: Int,
): Int {
    // Returns the first page that contains the episode, or 0 when none does. Example: with pages
    // of 50 in list order, an episode at position 75 is on page 1.
    return episodePages.indexOfFirst { pageEpisodes ->
        pageEpisodes.any { it.episodeNum == episodeNum }
    }.coerceAtLeast(0)
}

/** 可向前 / 向后滚动时，在对应一侧画渐隐遮罩。 */
private fun Modifier.rangeTabsEdgeFade(scrollState: ScrollState): Modifier =
    graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            // Never more than half the width, so the two fades cannot overlap. Example: a row 30
            // px wide gets fades of 15 px each.
            val fadeWidth = RangeTabsEdgeFadeWidth.toPx().coerceAtMost(size.width / 2)
            // Both fades are drawn with DstIn, which keeps drawn content only where the gradient
            // is opaque. Offscreen compositing makes that mask apply to this row alone and not to
            // what lies behind it.
            if (scrollState.canScrollForward) {
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(Color.Black, Color.Transparent),
                        startX = size.width - fadeWidth,
                        endX = size.width,
                    ),
                    topLeft = Offset(size.width - fadeWidth, 0f),
                    size = Size(fadeWidth, size.height),
                    blendMode = BlendMode.DstIn,
                )
            }
            // The left fade has no topLeft, so it starts at x = 0 and fades from transparent at
            // the edge to fully visible at fadeWidth.
            if (scrollState.canScrollBackward) {
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(Color.Transparent, Color.Black),
                        startX = 0f,
                        endX = fadeWidth,
                    ),
                    size = Size(fadeWidth, size.height),
                    blendMode = BlendMode.DstIn,
                )
            }
        }
