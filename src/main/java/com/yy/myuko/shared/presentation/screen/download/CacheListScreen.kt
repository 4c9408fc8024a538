/*
 * Renders the cache list page from the state of CacheListViewModel. The entry composable collects
 * that state and turns the view model's one-shot side effects into toasts, navigation callbacks or
 * a local delete-dialog flag. It then passes everything to a stateless content composable. The
 * content shows either a loading indicator, an empty placeholder, or a lazy list with an optional
 * caching-tasks header and card followed by cached videos in a width-dependent number of columns.
 * User intent returns to the view model only as CacheListAction values sent through
 * dispatchAction.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.ui.foundation.icons.outlined.CloudDownload
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Check1
import com.yy.myuko.shared.presentation.res.icon.circle
import com.yy.myuko.shared.presentation.res.icon.EmptyVideoHolder
import com.yy.myuko.shared.presentation.toast.ToastMessage
import com.yy.myuko.shared.presentation.widget.EditableListBottomBar
import com.yy.myuko.shared.presentation.widget.HorizontalMediaListItem
import com.yy.myuko.shared.presentation.widget.HorizontalMediaThumbnail
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.KeepFirstVisibleItemOnColumnChange
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.presentation.widget.adaptiveItems
import com.yy.myuko.shared.presentation.widget.adaptiveListColumnCount
import com.yy.myuko.shared.presentation.widget.adaptiveListLayout
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingShown

/**
 * Whitelist checked by cacheListToastText; a ShowMessage effect whose text is not exactly one of
 * these strings is dropped without any toast, so a new message the view model emits must be added
 * here before users can see it.
 */
private val CacheListShownMessages = setOf(
    "网络不可用，暂时无法开始缓存",
    "已暂停全部缓存",
)

/**
 * 缓存列表页 / Cache list screen.
 *
 * 展示已缓存视频和正在缓存任务。
 * Shows cached videos and active caching tasks.
 *
 * @param onBack 返回回调 / Back callback
 * @param onPlayVideo 播放视频回调 / Play video callback
 * @param onNavigateToDetail 详情页跳转回调 / Detail navigation callback
 * @param onNavigateToCachingDetail 缓存详情跳转回调 / Caching detail navigation callback
 */
@Composable
fun CacheListScreen(
    onBack: () -> Unit,
    onPlayVideo: (videoId: Long) -> Unit = {},
    onNavigateToDetail: (videoId: Long) -> Unit = {},
    onNavigateToCachingDetail: () -> Unit = {},
    viewModel: CacheListViewModel = viewModel { CacheListViewModel() },
) {
    // Each new state value recomposes CacheListScreenContent with the latest snapshot.
    val state by viewModel.stateCollectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    // Dialog visibility is held here, not in CacheListState; the view model only asks for it to
    // open through an effect, and remember keeps the flag only while this composable stays in
    // composition.
    var showDeleteDialog by remember { mutableStateOf(false) }

    // 处理副作用 / Handle side effects
    LaunchedEffect(viewModel) {
        viewModel.sideEffects.collect { effect ->
            when (effect) {
                is CacheListEffect.ShowMessage -> {
                    // A message outside the whitelist maps to null, and the let block is skipped.
                    cacheListToastText(effect.message)?.let { toaster.show(it) }
                }
                is CacheListEffect.PlayVideo -> onPlayVideo(effect.videoId)
                is CacheListEffect.NavigateToDownloadedEpisodeDetail -> onNavigateToDetail(effect.videoId)
                CacheListEffect.NavigateToCachingEpisodeDetail -> onNavigateToCachingDetail()
                CacheListEffect.ShowDeleteConfirmDialog -> {
                    // This only opens the dialog; nothing is deleted until the dialog's confirm
                    // handler sends ConfirmDelete.
                    showDeleteDialog = true
                }
            }
        }
    }

    // Dismissing the dialog just clears the local flag and tells the view model nothing;
    // confirming first hides the dialog and then dispatches ConfirmDelete.
    CacheListScreenContent(
        state = state,
        showDeleteDialog = showDeleteDialog,
        onAction = viewModel::dispatchAction,
        onBack = onBack,
        onDismissDialog = { showDeleteDialog = false },
        onConfirmDelete = {
            showDeleteDialog = false
            viewModel.dispatchAction(CacheListAction.ConfirmDelete)
        },
    )
}

/**
 * Takes no view model: everything shown comes from state and showDeleteDialog, and every user
 * intent except back and the dialog buttons leaves through onAction, so it can be driven by any
 * fixed state.
 */
@Composable
fun CacheListScreenContent(
    state: CacheListState,
    showDeleteDialog: Boolean,
    onAction: (CacheListAction) -> Unit,
    onBack: () -> Unit,
    onDismissDialog: () -> Unit,
    onConfirmDelete: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "缓存列表",
            onBack = onBack,
            rightContent = {
                if (state.videoItems.isNotEmpty()) {
                    // The edit toggle appears only when cached videos exist; with only caching
                    // tasks, edit mode cannot be entered from the nav bar.
                    SingleText(
                        text = if (state.isEditing) "完成" else "编辑",
                        modifier = Modifier.clickable { onAction(CacheListAction.ToggleEditMode) },
                        color = MyukoTheme.colorScheme.textAndIconColorBrand,
                        style = MyukoTheme.typography.bodyMedium,
                    )
                }
            },
        )

        val showPageLoading = rememberPageLoadingShown(state.isLoading)
        // Branch order matters: the loading check comes first, so a loading screen wins over the
        // empty placeholder even when both lists are empty.
        when {
            showPageLoading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    PageLoadingIndicator()
                }
            }
            // `!= true` treats a null summary the same as one without tasks. Example: no videos
            // and summary null gives the placeholder; no videos but a summary with tasks falls
            // through to the list showing only the caching section.
            state.videoItems.isEmpty() && state.cachingSummary?.hasCachingTasks != true -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The 1f and 5f weights split the leftover height 1:5. For example, with
                        // 600dp spare, 100dp sits above the placeholder and 500dp below.
                        Spacer(
                            modifier = Modifier.weight(1f),
                        )
                        StatusPlaceholder(
                            state = StatusState.Empty(
                                icon = AppIcons.EmptyVideoHolder,
                                title = "这里还没有缓存视频",
                            ),
                        )
                        Spacer(
                            modifier = Modifier.weight(5f),
                        ) // 视觉上向上偏移一点 / Slight upward offset
                    }
                }
            }
            else -> {
                val listState = rememberLazyListState()
                // weight(1f) gives the list only the height left after the nav bar and the bottom
                // bar or footer, so those stay visible beneath it; maxWidth drives the column
                // count.
                BoxWithConstraints(
                    modifier = Modifier.weight(1f),
                ) {
                    val columnCount = adaptiveListColumnCount(maxWidth)
                    // 列数变化时保持首个可见项 / Keep the first visible item when the column count changes
                    val hasCachingTasks = state.cachingSummary?.hasCachingTasks == true
                    val videoItems = state.videoItems
                    // Rebuilt only when hasCachingTasks or the videoItems list changes. It lists
                    // the same slots, in the same order, as the LazyColumn below: header row,
                    // caching card, divider, then the video grid keyed by videoId. Keep both in
                    // step when changing either.
                    val listLayout = remember(hasCachingTasks, videoItems) {
                        adaptiveListLayout {
                            if (hasCachingTasks) {
                                single("cache_caching_title")
                                single("cache_caching_card")
                            }
                            if (videoItems.isNotEmpty()) {
                                single("cache_cached_title")
                                grid(videoItems, key = { it.videoId })
                            }
                        }
                    }
                    // Receives the same listState that the LazyColumn uses, plus the current
                    // column count and the layout built above.
                    KeepFirstVisibleItemOnColumnChange(listState, columnCount, listLayout)

                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = MyukoTheme.paddings.huge),
                    ) {
                        // 正在缓存任务区域
                        // Caching tasks section
                        state.cachingSummary?.takeIf { it.hasCachingTasks }?.let { summary ->
                            item {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = MyukoTheme.paddings.small),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                ) {
                                    SingleText(
                                        text = "正在缓存",
                                        color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                                        style = MyukoTheme.typography.bodySmall,
                                    )

                                    // The bulk link is hidden while editing or when the view model
                                    // supplies no action; the click sends a generic
                                    // BulkActionClicked, so the view model decides which bulk
                                    // operation the current label stands for.
                                    if (state.cachingBulkAction != null && !state.isEditing) {
                                        SingleText(
                                            text = state.cachingBulkAction.label,
                                            modifier = Modifier.clickable { onAction(CacheListAction.BulkActionClicked) },
                                            color = MyukoTheme.colorScheme.textAndIconColorBrand,
                                            style = MyukoTheme.typography.bodySmall,
                                        )
                                    }
                                }
                            }
                            item {
                                // The card is its own lazy item, separate from the header row,
                                // matching the two single slots in listLayout.
                                CachingCard(
                                    summary = summary,
                                    onClick = { onAction(CacheListAction.NavigateToCachingDetail) },
                                )
                            }
                        }

                        // 已缓存视频列表
                        // Cached videos list
                        if (state.videoItems.isNotEmpty()) {
                            // This divider is the item that the "cache_cached_title" slot stands
                            // for, and it is emitted even when the caching section above is
                            // absent.
                            item {
                                cacheListSectionDivider()
                            }

                            // Each grid cell draws the video row followed by its own bottom
                            // divider; cells are keyed by videoId, the same key used in
                            // listLayout.
                            adaptiveItems(
                                lazyListScope = this,
                                items = state.videoItems,
                                columns = columnCount,
                                key = { it.videoId },
                            ) { video ->
                                CacheVideoItemRow(
                                    item = video,
                                    isEditing = state.isEditing,
                                    isSelected = state.selectedVideoIds.contains(video.videoId),
                                    onClick = {
                                        if (state.isEditing) {
                                            // In edit mode a tap only toggles membership in
                                            // state.selectedVideoIds and never navigates.
                                            onAction(CacheListAction.ToggleSelection(video.videoId))
                                        } else {
                                            onAction(CacheListAction.NavigateToDetail(video.videoId))
                                        }
                                    },
                                )
                                // Drawn under every row, the last one included.
                                HorizontalDivider(
                                    thickness = 0.5.dp,
                                    color = MyukoTheme.colorScheme.componentStroke,
                                )
                            }
                        }
                    }
                }

                // 编辑态底栏或非编辑态存储占用 / Edit mode bar or storage footer in normal state
                if (state.isEditing) {
                    // Deletion takes two steps: the delete button sends DeleteSelected, the view
                    // model may reply with ShowDeleteConfirmDialog, and only the dialog's confirm
                    // sends ConfirmDelete. While editing, this bar replaces the storage footer.
                    EditableListBottomBar(
                        isAllSelected = state.isAllSelected,
                        hasSelection = state.hasSelection,
                        selectedCount = state.selectedCount,
                        onToggleSelectAll = { onAction(CacheListAction.ToggleSelectAll) },
                        onDelete = { onAction(CacheListAction.DeleteSelected) },
                        deleteLabel = "删除",
                        selectAllLabel = "全部删除",
                    )
                } else {
                    // The footer appears only outside edit mode and only when the state supplies
                    // text.
                    state.storageFooterText?.let { footerText ->
                        CacheStorageFooter(
                            text = footerText,
                            modifier = Modifier.padding(horizontal = MyukoTheme.paddings.huge),
                        )
                    }
                }
            }
        }

        // Placed outside the when, so the dialog is composed in every branch, including loading
        // and empty; showDeleteDialog alone controls whether it shows.
        ConfirmDialog(
            visible = showDeleteDialog,
            message = "确定要删除选中的缓存吗？\n删除后需重新缓存。",
            onDismiss = onDismissDialog,
            onConfirm = onConfirmDelete,
        )
    }
}

/**
 * 缓存视频条目行 / Cached video item row.
 */
@Composable
private fun CacheVideoItemRow(
    item: CacheVideoItem,
    isEditing: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // The leading slot stays empty outside edit mode, so the selection icon takes no space then.
    HorizontalMediaListItem(
        onClick = onClick,
        leading = {
            if (isEditing) {
                Icon(
                    imageVector = if (isSelected) {
                        // The colors are baked into the vectors through SolidColor brushes, and
                        // tint = Color.Unspecified stops Icon from overriding them with the
                        // current content color.
                        AppIcons.Check1(SolidColor(MyukoTheme.colorScheme.brandColor))
                    } else {
                        AppIcons.circle(SolidColor(MyukoTheme.colorScheme.textAndIconColorDisabled))
                    },
                    contentDescription = if (isSelected) "已选中" else "未选中",
                    modifier = Modifier.size(16.dp),
                    tint = Color.Unspecified,
                )
            }
        },
        content = {
            // 封面缩略图 / Cover thumbnail
            HorizontalMediaThumbnail(
                coverModel = item.coverUrl,
                modifier = Modifier
                    .width(100.dp)
                    .aspectRatio(16f / 9f),
                coverName = item.videoTitle,
                badgeText = "${item.completedEpisodeCount}个视频",
            )

            // 文字内容 / Text content
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SingleText(
                    text = item.videoTitle,
                    style = MyukoTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                Spacer(
                    modifier = Modifier
                        .height(MyukoTheme.paddings.extraSmall),
                )

                // When quality is blank, only the pending-watch label shows. For example, quality
                // "1080P" gives "1080P · " followed by the label, while an empty quality gives the
                // label alone.
                SingleText(
                    text = if (item.quality.isNotBlank()) {
                        "${item.quality} · ${item.pendingWatchLabel}"
                    } else {
                        item.pendingWatchLabel
                    },
                    color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                    style = MyukoTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        },
        trailing = {
            SingleText(
                text = item.formattedSize,
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                style = MyukoTheme.typography.bodySmall,
            )
        },
    )
}

/**
 * 正在缓存卡片 / Caching card for active tasks row.
 */
@Composable
private fun CachingCard(
    summary: CachingSummaryUi,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the touch area includes the vertical padding around the
    // content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = MyukoTheme.paddings.small),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左侧图标 / Left icon
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Icon(
                imageVector = Icons.Outlined.CloudDownload,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MyukoTheme.colorScheme.brandColor,
            )

            // The task count sits under the icon, outside the weighted middle column, so the
            // middle column gets the remaining width.
            SingleText(
                text = "${summary.taskCount}个任务",
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                style = MyukoTheme.typography.labelSmall,
            )
        }

        // 中间内容 / Middle content
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SingleText(
                text = summary.summaryText,
                style = MyukoTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
            )

            Spacer(
                modifier = Modifier
                    .height(MyukoTheme.paddings.extraSmall),
            )

            // The lambda form reads totalProgress when the bar draws; the value is a fraction,
            // where 1 fills the track.
            LinearProgressIndicator(
                progress = { summary.totalProgress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp),
                color = MyukoTheme.colorScheme.brandColor,
                trackColor = MyukoTheme.colorScheme.bgColorSecondaryContainer,
            )

            Spacer(
                modifier = Modifier
                    .height(MyukoTheme.paddings.extraSmall),
            )

            SingleText(
                text = summary.statusText,
                color = if (summary.isFailureOnly) {
                    MyukoTheme.colorScheme.errorColor
                } else {
                    MyukoTheme.colorScheme.brandColor
                },
                style = MyukoTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Matching is an exact, case-sensitive set lookup. A match is passed through ToastMessage.map and
 * the result is returned; any other text returns null, and the caller then shows no toast.
 */
internal fun cacheListToastText(message: String): String? {
    return if (message in CacheListShownMessages) {
        ToastMessage.map(message)
    } else {
        null
    }
}

/** 正在缓存区与已缓存影片之间的分隔线 / Divider between the caching section and the cached videos. */
@Composable
private fun cacheListSectionDivider() {
    // The vertical padding adds space on both sides of the line, and the thickness and color match
    // the dividers under each video row.
    HorizontalDivider(
        modifier = Modifier.padding(vertical = MyukoTheme.paddings.small),
        thickness = 0.5.dp,
        color = MyukoTheme.colorScheme.componentStroke,
    )
}
