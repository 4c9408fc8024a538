/*
 * Renders the user's play history as date-grouped cards in an adaptive, multi-column list, with
 * full-page loading, an empty state, pull-to-refresh, incremental paging and an edit mode for
 * selecting and deleting entries. HistoryScreen connects a HistoryViewModel to the UI: it collects
 * the state, asks for a silent refresh on every resume, and turns one-shot side effects into
 * navigation, toasts or the confirm dialog's visibility. That visibility flag is kept locally here
 * rather than in HistoryState. HistoryScreenContent is stateless: it draws one HistoryState and
 * sends every user input back as a HistoryAction or a callback. Each card shows a cover, a title
 * and a progress line built from the PlayHistory fields.
 */
package com.yy.myuko.shared.presentation.screen.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.platform.formatDurationMs
import com.yy.myuko.core.ui.foundation.effect.LazyListPaginationEffect
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.coverImageSlotKey
import com.yy.myuko.core.ui.foundation.widgets.displayServerText
import com.yy.myuko.core.ui.foundation.widgets.rememberLoadLayoutState
import com.yy.myuko.core.ui.foundation.widgets.VerticalPullTLoadLayout
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.domain.playback.model.EpisodeWatchStatus
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.domain.playhistory.model.uniqueKey
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Check1
import com.yy.myuko.shared.presentation.res.icon.circle
import com.yy.myuko.shared.presentation.res.icon.EmptyItem1
import com.yy.myuko.shared.presentation.widget.rememberBigFontMaxLines
import com.yy.myuko.shared.presentation.widget.adaptiveItems
import com.yy.myuko.shared.presentation.widget.adaptiveListColumnCount
import com.yy.myuko.shared.presentation.widget.adaptiveListLayout
import com.yy.myuko.shared.presentation.widget.KeepFirstVisibleItemOnColumnChange
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.DateGroupHeader
import com.yy.myuko.shared.presentation.widget.EditableListBottomBar
import com.yy.myuko.shared.presentation.widget.EmptyHint
import com.yy.myuko.shared.presentation.widget.HorizontalMediaListItem
import com.yy.myuko.shared.presentation.widget.ListFooterRow
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingShown
import com.yy.myuko.shared.presentation.widget.RestoreScrollOnSilentRefreshByKey
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.VideoThumbnail
import com.yy.myuko.shared.presentation.widget.rememberListOverflowsViewport
import com.yy.myuko.shared.presentation.widget.pagedListFooterState
import com.yy.myuko.shared.presentation.widget.film.resolveEpisodeStatusText
import com.yy.myuko.shared.presentation.widget.series.getUpdateText
import com.yy.myuko.shared.presentation.widget.series.progressPrefix
import com.yy.myuko.shared.presentation.widget.series.SeriesCountTag

/**
 * onGoHome defaults to onBack, so the empty state's button navigates back when no home route is
 * supplied.
 */
@Composable
fun HistoryScreen(
    onBack: () -> Unit,
    onGoHome: () -> Unit = onBack,
    toEpisodePlay: (PlayHistory) -> Unit = {},
    model: HistoryViewModel = viewModel { HistoryViewModel() },
) {
    val state by model.stateCollectAsStateWithLifecycle()
    // Set to true only by the ShowClearConfirmDialog side effect, and reset by the dialog's
    // dismiss and confirm callbacks.
    var showClearDialog by remember { mutableStateOf(false) }
    val toaster = LocalToaster.current
    // Every ON_RESUME, including a return from playback, sends SilentRefresh; the resulting
    // state.silentRefreshSeq change drives the scroll restoration further down.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.dispatchAction(HistoryAction.SilentRefresh) }
    // Keyed on the model, so collection restarts only when a different view model instance is
    // passed in; effects are handled once here and never stored in state.
    LaunchedEffect(model) {
        model.sideEffects.collect { sideEffect ->
            when (sideEffect) {
                is HistoryEffect.NavigateToEpisode -> toEpisodePlay(sideEffect.history)
                is HistoryEffect.ShowMessage -> toaster.show(sideEffect.message)
                HistoryEffect.ShowClearConfirmDialog -> showClearDialog = true
            }
        }
    }

    HistoryScreenContent(
        state = state,
        showClearDialog = showClearDialog,
        onAction = model::dispatchAction,
        onBack = onBack,
        onHistoryClick = { history -> model.dispatchAction(HistoryAction.OpenHistory(history)) },
        onGoHome = onGoHome,
        onDismissClearDialog = { showClearDialog = false },
        onConfirmClear = {
            showClearDialog = false
            model.dispatchAction(HistoryAction.ConfirmClearAll)
        },
    )
}

/**
 * Takes no view model, so it can be rendered from any fixed HistoryState; all changes flow out
 * through onAction and the callbacks.
 */
@Composable
fun HistoryScreenContent(
    state: HistoryState,
    showClearDialog: Boolean,
    onAction: (HistoryAction) -> Unit,
    onBack: () -> Unit,
    onHistoryClick: (PlayHistory) -> Unit,
    onGoHome: () -> Unit,
    onDismissClearDialog: () -> Unit,
    onConfirmClear: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage),
    ) {
        NavBar(
            title = "历史记录",
            onBack = onBack,
            rightContent = {
                if (state.historyItems.isNotEmpty()) {
                    SingleText(
                        text = if (state.isEditing) "取消" else "编辑",
                        modifier = Modifier.clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            enabled = true,
                        ) {
                            onAction(HistoryAction.ToggleEditMode)
                        },
                        style = MyukoTheme.typography.bodyLarge,
                    )
                }
            },
        )

        // The three branches below are mutually exclusive: the full-page spinner, the empty
        // placeholder, or the list; rememberPageLoadingShown decides from isLoading whether the
        // spinner wins.
        val canShowPageLoading = rememberPageLoadingShown(
            loading = state.isLoading,
        )
        if (canShowPageLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                PageLoadingIndicator {}
            }
        } else if (state.historyItems.isEmpty() && !state.isRefreshing) {
            // Reached only when the list is empty and not refreshing, so an empty list that is
            // being pulled to refresh still shows the list branch. The 1:5 weights split the
            // leftover height, e.g. 600dp left after the placeholder gives 100dp above and 500dp
            // below.
            Spacer(modifier = Modifier.weight(1f))
            StatusPlaceholder(
                state = StatusState.Empty(
                    icon = AppIcons.EmptyItem1,
                    title = "还没有任何浏览记录",
                    hint = EmptyHint.Button("去首页逛逛", onGoHome),
                ),
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            Spacer(modifier = Modifier.weight(5f))
        } else {
            val listState = rememberLazyListState()
            // The pull layout's own load-more is switched off; paging comes from
            // LazyListPaginationEffect instead.
            val loadLayoutState = rememberLoadLayoutState(isEnableLoadMore = false)
            val listOverflowsViewport = rememberListOverflowsViewport(listState)
            // hasItems is whether the list overflows the viewport, not whether it has entries. A
            // null result means no footer item is emitted at all.
            val listFooterState = pagedListFooterState(
                isLoadingMore = state.isLoadingMore,
                hasMore = state.hasMoreHistory,
                hasItems = listOverflowsViewport,
            )

            // LoadMore is sent only when more pages exist and no initial load, refresh or page
            // load is running, so repeated triggers near the list end cannot stack requests.
            LazyListPaginationEffect(listState, 3) {
                if (state.hasMoreHistory && !state.isLoading && !state.isRefreshing && !state.isLoadingMore) {
                    onAction(HistoryAction.LoadMore)
                }
            }

            // onRefresh reports whether a refresh actually started, returning false while any load
            // is in flight. The empty indicatorBuilder draws nothing during the pull.
            VerticalPullTLoadLayout(
                modifier = Modifier.weight(1f),
                isRefreshing = state.isRefreshing,
                loadLayoutState = loadLayoutState,
                onRefresh = {
                    val canRefresh =
                        !state.isLoading && !state.isRefreshing && !state.isLoadingMore
                    if (canRefresh) {
                        onAction(HistoryAction.Refresh)
                    }
                    canRefresh
                },
                indicatorBuilder = { _, _, _ -> },
            ) {
                BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                    // The column count comes from the width measured by BoxWithConstraints, so it
                    // changes as the window is resized.
                    val listColumns = adaptiveListColumnCount(maxWidth)
                    // groupedHistory is read again only when historyItems changes by equality, not
                    // on every recomposition.
                    val historyGroups = remember(state.historyItems) { state.groupedHistory }
                    // Describes the same item sequence as the LazyColumn below, with a single slot
                    // per "header_" key and a grid per date group keyed by uniqueKey, so the
                    // scroll helpers can map keys to positions for a given column count.
                    val adaptiveHistoryLayout = remember(historyGroups) {
                        adaptiveListLayout {
                            historyGroups.forEach { (dateGroup, items) ->
                                single("header_$dateGroup")
                                grid(items) { it.uniqueKey() }
                            }
                        }
                    }
                    // When silentRefreshSeq changes, the scroll position is restored by item key
                    // against this layout, so a resume refresh that inserts or removes entries
                    // does not leave the list at a different item.
                    listState.RestoreScrollOnSilentRefreshByKey(
                        silentRefreshSeq = state.silentRefreshSeq,
                        layout = adaptiveHistoryLayout,
                        columnCount = listColumns,
                    )
                    // When listColumns changes, the first visible item is kept on screen even
                    // though its row index moves.
                    listState.KeepFirstVisibleItemOnColumnChange(
                        columnCount = listColumns,
                        layout = adaptiveHistoryLayout,
                    )

                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(
                            horizontal = MyukoTheme.paddings.huge,
                            vertical = MyukoTheme.paddings.large,
                        ),
                        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
                    ) {
                        // Each date group emits one sticky header followed by its entries, laid
                        // out listColumns per row by adaptiveItems.
                        historyGroups.forEach { (dateGroup, items) ->
                            stickyHeader(key = "header_$dateGroup") {
                                DateGroupHeader(dateText = dateGroup)
                            }
                            adaptiveItems(
                                items = items,
                                columnCount = listColumns,
                                key = { it.uniqueKey() },
                            ) { history ->
                                HistoryItemCard(
                                    history = history,
                                    isEditing = state.isEditing,
                                    isSelected = state.selectedKeys.contains(history.uniqueKey()),
                                    onClick = {
                                        if (state.isEditing) {
                                            onAction(HistoryAction.ToggleSelection(history.uniqueKey()))
                                        } else {
                                            onHistoryClick(history)
                                        }
                                    },
                                )
                            }
                        }
                        // The footer uses a constant key so it keeps a stable identity while pages
                        // are appended above it.
                        if (listFooterState != null) {
                            item(key = HISTORY_LIST_FOOTER_KEY) {
                                ListFooterRow(listFooterState)
                            }
                        }
                    }
                }
            }

            // While editing, the bottom bar shows under the list. When isClearAllSelection is true
            // it reads "清空全部" without danger styling; otherwise it reads "删除" with danger styling.
            // Both labels dispatch ClearAll.
            if (state.isEditing) {
                EditableListBottomBar(
                    isAllSelected = state.isAllSelected,
                    hasSelection = state.hasSelection,
                    selectedCount = state.selectedKeys.size,
                    onToggleSelectAll = { onAction(HistoryAction.ToggleSelectAll) },
                    onClear = { onAction(HistoryAction.ClearAll) },
                    actionText = if (state.isClearAllSelection) "清空全部" else "删除",
                    isDangerAction = !state.isClearAllSelection,
                    isDeleting = state.isDeleting,
                )
            }
        }

        // Composed outside the three branches, so the dialog can appear whichever branch is
        // showing. The clear-all message warns that records not yet loaded are deleted too.
        ConfirmDialog(
            visible = showClearDialog,
            message = if (state.isClearAllSelection) "确定要清空全部浏览历史吗？尚未加载出来的记录也会一并删除。" else "确定要删除选中的浏览历史吗？",
            onDismiss = onDismissClearDialog,
            onConfirm = onConfirmClear,
        )
    }
}

/**
 * Key of the optional footer item appended after all date groups.
 */
private const val HISTORY_LIST_FOOTER_KEY = "history_load_more_footer"

/**
 * Shows one line with a middle ellipsis, keeping both the start and end of a long title; the text
 * passes through displayServerText first.
 */
@Composable
fun HistoryTitleText(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text.displayServerText(),
        modifier = modifier,
        overflow = TextOverflow.MiddleEllipsis,
        maxLines = 1,
        style = MyukoTheme.typography.bodyLarge,
    )
}

/**
 * Builds one history entry: an optional selection mark, the cover with its mask text, the title
 * row and the progress line.
 */
@Composable
private fun HistoryItemCard(
    history: PlayHistory,
    isEditing: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    HorizontalMediaListItem(
        onClick = onClick,
        leading = {
            if (isEditing) {
                // Drawn only in edit mode. Tint is Unspecified so the colors baked into each icon
                // are kept: brand color when checked, disabled color when unchecked.
                Icon(
                    imageVector = if (isSelected) AppIcons.Check1(SolidColor(MyukoTheme.colorScheme.brandColor)) else AppIcons.circle(
                        SolidColor(
                            MyukoTheme.colorScheme.textAndIconColorDisabled,
                        )
                    ),
                    contentDescription = if (isSelected) "已选中" else "未选中",
                    modifier = Modifier.Companion.size(16.dp),
                    tint = Color.Companion.Unspecified,
                )
            }
        },
        content = {
            val currentSeries = history.series
            val posterUrl = history.coverUrl
            val coverSlotKey = coverImageSlotKey(history.videoId)
            val rawPosterUrl = history.posterUrl
            val coverMaskText = currentSeries?.getUpdateText() ?: resolveEpisodeStatusText(
                customText = history.customText,
                updateSchedule = history.updateSchedule,
                finished = history.isFinished,
                totalEpisodes = history.totalEpisodes,
                updatedEpisodes = history.currentEpisodes,
            )
            val videoStatus = history.videoStatus
            VideoThumbnail(
                coverUrl = posterUrl,
                maskText = coverMaskText,
                isCompleted = videoStatus != null && videoStatus.toInt() <= 0,
                fallbackCoverUrl = rawPosterUrl,
                coverSlotKey = coverSlotKey,
            )
            Column(
                modifier = Modifier.Companion.weight(1f),
                verticalArrangement = Arrangement.spacedBy(
                    MyukoTheme.paddings.large
                ),
                horizontalAlignment = Alignment.Companion.Start,
            ) {
                // With a series, the title uses weight without fill, so a long name shrinks and
                // ellipsizes while the count tag stays visible, and a short name does not stretch.
                if (currentSeries != null) {
                    Row(verticalAlignment = Alignment.Companion.CenterVertically) {
                        HistoryTitleText(text = currentSeries.name, modifier = Modifier.Companion.weight(1f, fill = false))
                        SeriesCountTag(currentSeries, modifier = Modifier.Companion.padding(start = MyukoTheme.paddings.small))
                    }
                } else {
                    HistoryTitleText(text = history.videoTitle)
                }

                // Line 2: Progress
                HistoryProgressText(history = history)
            }
        },
    )
}

/**
 * Draws one progress line: "已看完" when the watch status is Completed, otherwise the episode reached
 * plus the played time.
 */
@Composable
fun HistoryProgressText(history: PlayHistory) {
    val highlightColor = MyukoTheme.colorScheme.brandColor
    val secondaryColor = MyukoTheme.colorScheme.textAndIconColorSecondary

    // Status is derived from position and duration; only Completed is treated specially here.
    val status = EpisodeWatchStatus.from(
        positionMs = history.playPositionMs,
        durationMs = history.durationMs,
    )
    // Empty when there is no series, so the texts below start directly with the progress wording.
    val seriesPrefix = history.series?.progressPrefix(history.videoId).orEmpty()
    if (status == EpisodeWatchStatus.Completed) {
        Text(
            text = "${seriesPrefix}已看完",
            color = highlightColor,
            style = MyukoTheme.typography.bodySmall,
        )
    } else {
        // One line at normal font scale and two at big font scale.
        val maxLines = rememberBigFontMaxLines(
            normal = 1,
            big = 2,
        )
        Row(verticalAlignment = Alignment.Bottom) {
            // The label is Numbered, Named or null. For Numbered with number "5", the line becomes
            // secondary "观看至第", highlighted "5" and secondary "集 ". Named highlights the name in
            // the same way, and null leaves only the secondary prefix.
            val displayLabel =
                historyEpisodeLabel(episodeName = history.episodeName, episodeIndex = history.episodeNum)

            val progressText = buildAnnotatedString {
                when (displayLabel) {
                    is HistoryEpisodeLabel.Numbered -> {
                        withStyle(SpanStyle(color = secondaryColor)) {
                            append("${seriesPrefix}观看至第")
                        }
                        withStyle(SpanStyle(color = highlightColor)) {
                            append(displayLabel.number)
                        }
                        withStyle(SpanStyle(color = secondaryColor)) {
                            append("集 ")
                        }
                    }

                    is HistoryEpisodeLabel.Named -> {
                        withStyle(SpanStyle(color = secondaryColor)) {
                            append("${seriesPrefix}观看至 ")
                        }
                        withStyle(SpanStyle(color = highlightColor)) {
                            append(displayLabel.name)
                        }
                        withStyle(SpanStyle(color = secondaryColor)) {
                            append(" ")
                        }
                    }

                    null -> {
                        withStyle(SpanStyle(color = secondaryColor)) {
                            append("${seriesPrefix}观看至 ")
                        }
                    }
                }
            }
            // Compose supports MiddleEllipsis only for single-line text, so the two-line big-font
            // case falls back to an end ellipsis. Weight without fill lets this text take only the
            // space left after the timestamp.
            Text(
                text = progressText,
                modifier = Modifier.Companion.weight(1f, fill = false).padding(end = 8.dp),
                overflow = if (maxLines == 1) {
                    TextOverflow.MiddleEllipsis
                } else {
                    TextOverflow.Companion.Ellipsis
                },
                maxLines = maxLines,
                style = MyukoTheme.typography.bodySmall,
            )

            // softWrap is false, so the played time keeps its full width while the progress text
            // ellipsizes. Bottom alignment keeps it level with the last line when the progress
            // wraps to two lines.
            Text(
                text = formatDurationMs(history.playPositionMs),
                color = highlightColor,
                softWrap = false,
                maxLines = 1,
                style = MyukoTheme.typography.bodySmall,
            )
        }
    }
}
