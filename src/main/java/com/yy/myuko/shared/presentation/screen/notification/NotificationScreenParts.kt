package com.yy.myuko.shared.presentation.screen.notification

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.EdgeDisplayState
import com.yy.myuko.core.ui.foundation.widgets.LodeEdge
import com.yy.myuko.shared.presentation.widget.ListFooterRow
import com.yy.myuko.shared.presentation.widget.ListFooterState
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.SmallButton
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState

/** Spacing of the notice pages. */
object LoopVDimens {
    val PaddingSm: Dp = 8.dp
    val PaddingMd: Dp = 16.dp
    val PaddingLg: Dp = 24.dp
}

/** Where a reply list was scrolled to: the first visible item and its offset. */
class ReplyScrollState {
    var firstVisibleItemIndex by mutableIntStateOf(0)
    var firstVisibleItemScrollOffset by mutableIntStateOf(0)
}

@Composable
fun rememberReplyScrollState(): ReplyScrollState = remember { ReplyScrollState() }

/** The loader while [isLoading], the error with a retry when [errorMessage] is set, else [content]. */
@Composable
fun AppLoadingBoundary(
    isLoading: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier, contentAlignment = Alignment.Center) {
        when {
            isLoading -> PageLoadingIndicator()
            errorMessage != null -> StatusPlaceholder(StatusState.Error(onRetry = onRetry, message = errorMessage))
            else -> content()
        }
    }
}

/**
 * Loads at a list's edges: [onUpLoad] once the top is reached while [hasUp], [onDownLoad] once the
 * last item shows while [hasDown]; neither while that edge loads or after it failed. The scroll
 * position is kept in [scrollState].
 */
@Composable
fun ThreeEdgeLoadEffects(
    listState: LazyListState,
    scrollState: ReplyScrollState,
    hasUp: Boolean,
    hasDown: Boolean,
    onUpLoad: () -> Unit,
    onDownLoad: () -> Unit,
    upLoading: Boolean,
    downLoading: Boolean,
    upFailed: Boolean,
    downFailed: Boolean,
) {
    val latestUp by rememberUpdatedState(onUpLoad)
    val latestDown by rememberUpdatedState(onDownLoad)
    LaunchedEffect(listState, scrollState) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }.collect { (index, offset) ->
            scrollState.firstVisibleItemIndex = index
            scrollState.firstVisibleItemScrollOffset = offset
        }
    }
    val atTop by remember(listState) {
        derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 }
    }
    val atEnd by remember(listState) {
        derivedStateOf {
            val info = listState.layoutInfo
            info.totalItemsCount > 0 && (info.visibleItemsInfo.lastOrNull()?.index ?: -1) >= info.totalItemsCount - 1
        }
    }
    LaunchedEffect(atTop, hasUp, upLoading, upFailed) {
        if (atTop && hasUp && !upLoading && !upFailed) latestUp()
    }
    LaunchedEffect(atEnd, hasDown, downLoading, downFailed) {
        if (atEnd && hasDown && !downLoading && !downFailed) latestDown()
    }
}

/** What the top and bottom edge indicators of a [ThreeEdgeHost] show. */
data class ThreeEdgeUiState(
    val top: EdgeDisplayState = EdgeDisplayState.Idle,
    val bottom: EdgeDisplayState = EdgeDisplayState.Idle,
)

/** [content] with each edge's [indicator] above or below it while that edge is not idle. */
@Composable
fun ThreeEdgeHost(
    state: ThreeEdgeUiState,
    indicator: @Composable (LodeEdge, EdgeDisplayState, Modifier) -> Unit,
    content: @Composable () -> Unit,
) {
    Column {
        if (state.top != EdgeDisplayState.Idle) indicator(LodeEdge.Top, state.top, Modifier.align(Alignment.CenterHorizontally))
        Box(Modifier.weight(1f)) { content() }
        if (state.bottom != EdgeDisplayState.Idle) indicator(LodeEdge.Bottom, state.bottom, Modifier.align(Alignment.CenterHorizontally))
    }
}

/** Room above a pull-to-refresh list for the top edge indicator. */
fun Modifier.edgeRefreshPadding(): Modifier = padding(top = LoopVDimens.PaddingSm)

/** Room below a footer pinned to the bottom. */
fun Modifier.edgeFooterPadding(): Modifier = padding(bottom = LoopVDimens.PaddingMd)

/** An empty-state card: a title, a description and one action. */
@Composable
fun EmptyStateComponent(
    title: String,
    description: String,
    actionText: String,
    onAction: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(LoopVDimens.PaddingMd),
        verticalArrangement = Arrangement.spacedBy(LoopVDimens.PaddingSm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SingleText(text = title, style = MyukoTheme.typography.titleMedium)
        SingleText(
            text = description,
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.bodySmall,
            maxLines = Int.MAX_VALUE,
            softWrap = true,
        )
        SmallButton(onClick = onAction, text = actionText)
    }
}

/** A paged list's footer: loading while [isBusy], the error when [errorMessage] is set, the end when [isEnd]; [emptyText] otherwise. */
@Composable
fun LoadMoreFooter(
    isBusy: Boolean,
    isEnd: Boolean,
    errorMessage: String?,
    emptyText: String,
    modifier: Modifier = Modifier,
) {
    when {
        isBusy -> ListFooterRow(ListFooterState.Loading, modifier)
        errorMessage != null -> ListFooterRow(ListFooterState.Failed, modifier)
        isEnd -> ListFooterRow(ListFooterState.End, modifier)
        emptyText.isNotEmpty() -> SingleText(text = emptyText, modifier = modifier)
    }
}
