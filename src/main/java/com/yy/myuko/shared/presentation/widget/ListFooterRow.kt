/*
 * Renders a fixed-height footer row for paged lists and grids in one of three states, and supplies
 * effects that scroll that row fully into view once it appears. pagedListFooterState picks the
 * state from paging flags. Each reveal effect waits two frames, measures the footer against the
 * viewport end, and scrolls by the amount from footerRevealOverflow. It then hands off to
 * followFooterOnViewportShrink, which keeps scrolling by each shrink of the viewport while the
 * footer had been fully visible. The pure arithmetic functions are shared by the list and grid
 * variants.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * Used for the row height and, converted to pixels, as the reveal distance when the footer is not
 * laid out yet but the item before it is visible.
 */
private val ListFooterRowHeight = 40.dp

/**
 * 列表尾部状态行：加载中（转圈）/ 已到底（文案）/ 加载失败（点击重试）。
 */
@Composable
fun ListFooterRow(
    state: ListFooterState,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit = {},
) {
    // Every state gets the same full-width fixed-height box and test tag, so the reveal effects'
    // height assumption holds whichever state is shown.
    val rowModifier = modifier
        .fillMaxWidth()
        .height(ListFooterRowHeight)
        .testTag("list_footer_row")
    when (state) {
        ListFooterState.Loading -> LoadingIndicatorRow(modifier = rowModifier)
        ListFooterState.End -> Box(rowModifier, contentAlignment = Alignment.Center) {
            Text(
                text = "\u5df2\u7ecf\u5230\u5e95\u4e86",
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MyukoTheme.typography.bodySmall,
            )
        }
        // Only the failed state is clickable; a tap calls onRetry, whose default does nothing.
        ListFooterState.Failed -> Box(
            rowModifier.clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                enabled = true,
                onClick = onRetry,
            ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "\u52a0\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u91cd\u8bd5",
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MyukoTheme.typography.bodySmall,
            )
        }
    }
}

/** 列表内容是否超出视口（可向前或向后滚动）。 */
@Composable
fun rememberListOverflowsViewport(state: ScrollableState): Boolean {
    // Keyed on state so a new scroll state rebuilds the derived value; derivedStateOf recomposes
    // callers only when the combined result flips, not on every scroll frame.
    val overflows by remember(state) {
        derivedStateOf { state.canScrollForward || state.canScrollBackward }
    }
    return overflows
}

/**
 * 尾部行出现后把它完整滚入视口，并在视口缩小时继续跟随尾部。
 */
@Composable
fun RevealListFooterEffect(
    listState: LazyListState,
    enabled: Boolean,
    footerKey: Any,
) {
    // Returning before LaunchedEffect removes the effect from composition when enabled turns
    // false, which cancels any running reveal or follow collection.
    if (!enabled) return
    val footerHeightPx = with(LocalDensity.current) { ListFooterRowHeight.toPx() }
    LaunchedEffect(listState, footerKey) {
        // 等两帧，让尾部行完成测量与布局
        withFrameNanos { }
        withFrameNanos { }
        val info = listState.layoutInfo
        val visible = info.visibleItemsInfo
        val footer = visible.firstOrNull { it.key == footerKey }
        // When the footer is not among the visible items, the last index is taken as the footer;
        // for example, 21 items gives footerIndex 20, so the check below looks for index 19.
        val footerIndex = footer?.index ?: (info.totalItemsCount - 1)
        // Subtracting afterContentPadding measures against the end of the visible content, so
        // bottom padding is not counted as room for the footer.
        val viewportEnd = info.viewportEndOffset - info.afterContentPadding
        val footerBottom = footer?.let { it.offset + it.size }
        val previousVisible = visible.any { it.index == footerIndex - 1 }
        // Example: a footer bottom of 1020 with a viewport end of 1000 scrolls 20 px; a footer not
        // yet laid out, with the previous item visible, scrolls the full row height.
        val overflow = footerRevealOverflow(footerBottom, previousVisible, footerHeightPx, viewportEnd)
        if (overflow > 0f) {
            listState.animateScrollBy(overflow)
        }
        // Starts after the reveal scroll finishes and keeps collecting until a key change or
        // disabling cancels the effect.
        followFooterOnViewportShrink(
            layoutSnapshot = {
                val layout = listState.layoutInfo
                (layout.viewportEndOffset - layout.afterContentPadding) to
                    layout.visibleItemsInfo.firstOrNull { it.key == footerKey }?.let { it.offset + it.size }
            },
            scrollBy = { delta -> listState.scrollBy(delta) },
        )
    }
}

/**
 * [RevealListFooterEffect] 的网格版本。
 */
@Composable
fun RevealGridFooterEffect(
    gridState: LazyGridState,
    enabled: Boolean,
    footerKey: Any,
) {
    if (!enabled) return
    val footerHeightPx = with(LocalDensity.current) { ListFooterRowHeight.toPx() }
    LaunchedEffect(gridState, footerKey) {
        // 等两帧，让尾部行完成测量与布局
        withFrameNanos { }
        withFrameNanos { }
        val info = gridState.layoutInfo
        val visible = info.visibleItemsInfo
        val footer = visible.firstOrNull { it.key == footerKey }
        val footerIndex = footer?.index ?: (info.totalItemsCount - 1)
        val viewportEnd = info.viewportEndOffset - info.afterContentPadding
        // Grid items report a two-dimensional offset and size, and only the vertical components
        // are used here.
        val footerBottom = footer?.let { it.offset.y + it.size.height }
        val previousVisible = visible.any { it.index == footerIndex - 1 }
        val overflow = footerRevealOverflow(footerBottom, previousVisible, footerHeightPx, viewportEnd)
        if (overflow > 0f) {
            gridState.animateScrollBy(overflow)
        }
        followFooterOnViewportShrink(
            layoutSnapshot = {
                val layout = gridState.layoutInfo
                (layout.viewportEndOffset - layout.afterContentPadding) to
                    layout.visibleItemsInfo.firstOrNull { it.key == footerKey }
                        ?.let { it.offset.y + it.size.height }
            },
            scrollBy = { delta -> gridState.scrollBy(delta) },
        )
    }
}

/**
 * 监听（视口底边, 尾部行底边）：尾部此前完整可见而视口变矮时，按缩小量滚动以保持尾部可见。
 */
private suspend fun followFooterOnViewportShrink(
    layoutSnapshot: () -> Pair<Int, Int?>,
    scrollBy: suspend (Float) -> Unit,
) {
    // Holds the last emitted pair so each emission is compared with the layout before it; the
    // first emission only seeds it and never scrolls.
    var previous: Pair<Int, Int?>? = null
    snapshotFlow(layoutSnapshot).collect { current ->
        val last = previous
        previous = current
        if (last == null) return@collect
        val footerBottom = last.second
        // Visibility is judged from the previous layout: the footer must have been present with
        // its bottom at or above the old viewport end.
        val delta = footerFollowOnViewportShrink(
            footerBottom != null && footerBottom <= last.first,
            last.first,
            current.first,
        )
        if (delta > 0f) {
            scrollBy(delta)
        }
    }
}

/**
 * 尾部行超出视口底边的像素量；尾部尚未可见但前一项可见时，返回整行高度。
 */
fun footerRevealOverflow(
    footerBottom: Int?,
    previousItemVisible: Boolean,
    footerHeightPx: Float,
    viewportEnd: Int,
): Float {
    // Negative differences clamp to 0, so a footer already inside the viewport causes no scroll.
    if (footerBottom != null) {
        return (footerBottom - viewportEnd).toFloat().coerceAtLeast(0f)
    }
    if (previousItemVisible) {
        return footerHeightPx
    }
    return 0f
}

/** 分页列表的尾部状态：加载中优先；无更多且已有内容时显示已到底；否则不显示。 */
fun pagedListFooterState(
    isLoadingMore: Boolean,
    hasMore: Boolean,
    hasItems: Boolean,
): ListFooterState? {
    // Loading takes priority even when hasMore is false; with no items and nothing loading, the
    // result is null, so an empty list shows no end caption.
    if (isLoadingMore) {
        return ListFooterState.Loading
    }
    if (!hasMore && hasItems) {
        return ListFooterState.End
    }
    return null
}

/** 尾部此前完整可见且视口底边上移时，返回需要跟随滚动的量。 */
fun footerFollowOnViewportShrink(
    footerWasVisible: Boolean,
    previousViewportEnd: Int,
    viewportEnd: Int,
): Float {
    // Example: the viewport end moving from 1800 to 1200 while the footer was fully visible
    // returns 600; a growing or unchanged viewport returns 0.
    if (footerWasVisible && viewportEnd < previousViewportEnd) {
        return (previousViewportEnd - viewportEnd).toFloat()
    }
    return 0f
}
