/*
 * Draws the favorites page and wires it to FavoriteListViewModel. The entry composable collects
 * state and side effects and routes list actions back through dispatchAction, while the content
 * composable works only from FavoriteListState and callbacks. The body is chosen by checking
 * loading, error and empty in that order, falling back to the list, which pages through
 * LazyListPaginationEffect and refreshes on pull. In edit mode rows toggle selection instead of
 * opening, a bottom bar offers select-all and removal, and a dialog driven by the state asks
 * before the removal goes ahead.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.ui.foundation.effect.LazyListPaginationEffect
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.AsyncImage
import com.yy.myuko.core.ui.foundation.widgets.VerticalPullTLoadLayout
import com.yy.myuko.core.ui.foundation.widgets.rememberLoadLayoutState
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.domain.favorite.model.FavoriteItem
import com.yy.myuko.shared.domain.favorite.usecase.FavoriteEntryTarget
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Check1
import com.yy.myuko.shared.presentation.res.icon.EmptyItem1
import com.yy.myuko.shared.presentation.res.icon.circle
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.EmptyHint
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState

/** 我的收藏：分页列表、下拉刷新、编辑模式下多选取消收藏。 */
@Composable
fun FavoriteListScreen(
    onBack: () -> Unit,
    onOpenSettings: () -> Unit = {},
    onOpenFavoriteDetail: (FavoriteEntryTarget) -> Unit = {},
    onOpenHistory: () -> Unit = {},
    model: FavoriteListViewModel = viewModel { FavoriteListViewModel() },
) {
    val state by model.stateCollectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    // Every resume after the first asks for a silent refresh; the view model skips the first one,
    // which overlaps the initial load.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.dispatchAction(FavoriteListAction.SilentRefresh) }
    // Effects are consumed here, not in the content: messages go to the toaster, and navigation
    // goes to the caller's onOpenFavoriteDetail.
    model.collectSideEffects { effect ->
        when (effect) {
            is FavoriteListEffect.ShowMessage -> toaster.show(effect.message)
            is FavoriteListEffect.NavigateToVideoDetail -> onOpenFavoriteDetail(effect.target)
        }
    }
    // The content gets dispatchAction as its single action sink, plus the back and history
    // callbacks.
    FavoriteListScreenContent(state = state, onAction = model::dispatchAction, onBack = onBack, onGoHistory = onOpenHistory)
}

@Composable
fun FavoriteListScreenContent(
    state: FavoriteListState,
    onAction: (FavoriteListAction) -> Unit,
    onBack: () -> Unit,
    onGoHistory: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage),
    ) {
        // The edit toggle only shows when there are items. It reads '取消' while editing and '编辑'
        // otherwise, and both send ToggleEditMode.
        NavBar(
            title = "我的收藏",
            onBack = onBack,
            rightContent = {
                if (state.items.isNotEmpty()) {
                    SingleText(
                        text = if (state.isInBatchEditMode) "取消" else "编辑",
                        modifier = Modifier.clickable { onAction(FavoriteListAction.ToggleEditMode) },
                        style = MyukoTheme.typography.bodyLarge,
                    )
                }
            },
        )
        // Order matters here. With no items, loading beats an error and an error beats the empty
        // view. As soon as any item exists, the list shows whatever the flags say, so a failed
        // refresh over a filled list keeps the list.
        when {
            state.items.isEmpty() && state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
            state.items.isEmpty() && state.errorMessage != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                StatusPlaceholder(StatusState.Error(onRetry = { onAction(FavoriteListAction.Retry) }, message = state.errorMessage))
            }
            // The empty view is skipped during a pull to refresh, so an empty list that is being
            // refreshed stays in the pull layout.
            state.items.isEmpty() && !state.isPullToRefresh -> Column(Modifier.fillMaxSize()) {
                // Weights of 1 above and 5 below put the placeholder about a sixth of the way down
                // the free height.
                Spacer(modifier = Modifier.weight(1f))
                StatusPlaceholder(
                    state = StatusState.Empty(
                        icon = AppIcons.EmptyItem1,
                        title = "还没有收藏任何视频",
                        hint = EmptyHint.Button("看看历史记录", onGoHistory),
                    ),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
                Spacer(modifier = Modifier.weight(5f))
            }
            else -> FavoriteList(state = state, onAction = onAction, modifier = Modifier.weight(1f))
        }
        // The bar needs both edit mode and items, so removing the last favorite hides it even if
        // edit mode is still on.
        if (state.isInBatchEditMode && state.items.isNotEmpty()) {
            FavoriteEditBar(state = state, onAction = onAction)
        }
    }
    // The dialog sits outside the column and shows whenever the state flags a pending batch
    // delete. Its message counts selectedItems, so 3 selected reads as 3 videos.
    ConfirmDialog(
        visible = state.isConfirmingBatchDelete,
        message = "确定要取消收藏选中的 ${state.selectedItems.size} 个视频吗？",
        onDismiss = { onAction(FavoriteListAction.CancelBatchDelete) },
        onConfirm = { onAction(FavoriteListAction.ConfirmBatchDelete) },
    )
}

@Composable
private fun FavoriteList(
    state: FavoriteListState,
    onAction: (FavoriteListAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // The layout's own load-more is off; paging comes only from the pagination effect below.
    val loadLayoutState = rememberLoadLayoutState(isEnableLoadMore = false)
    // The next page is requested only when more exist and no first load, pull refresh or load-more
    // is running, so repeated triggers near the end do not stack requests. The request carries the
    // current pageIndex.
    LazyListPaginationEffect(listState, 3) {
        if (state.hasMore && !state.isLoading && !state.isPullToRefresh && !state.isLoadingMore) {
            onAction(FavoriteListAction.LoadMore(state.pageIndex))
        }
    }
    // onRefresh reports whether the pull was accepted. It is refused while a refresh, a load-more
    // or a batch delete is running, and Refresh is sent only when the pull is accepted. The empty
    // indicator builder draws no pull indicator of its own.
    VerticalPullTLoadLayout(
        modifier = modifier,
        isRefreshing = state.isPullToRefresh,
        loadLayoutState = loadLayoutState,
        onRefresh = {
            val canRefresh = !state.isPullToRefresh && !state.isLoadingMore && !state.isBatchDeleting
            if (canRefresh) onAction(FavoriteListAction.Refresh)
            canRefresh
        },
        indicatorBuilder = { _, _, _ -> },
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        ) {
            // Rows are keyed by favorite id, and selection is matched by id as well, so a row
            // stays checked even when the selected list holds another instance with the same id.
            items(state.items, key = { it.id }) { item ->
                FavoriteItemRow(
                    item = item,
                    isEditing = state.isInBatchEditMode,
                    isSelected = state.selectedItems.any { it.id == item.id },
                    onClick = {
                        if (state.isInBatchEditMode) {
                            // Edit mode turns the row tap into a selection toggle instead of
                            // opening the video.
                            onAction(FavoriteListAction.ToggleSelection(item))
                        } else {
                            onAction(FavoriteListAction.OpenFavorite(item))
                        }
                    },
                )
            }
            // At most one footer exists: a spinner while loading more, or otherwise a retry line
            // after a failed load-more. Both use the one footer key, since they never appear
            // together.
            if (state.isLoadingMore) {
                item(key = FAVORITE_LIST_FOOTER_KEY) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(MyukoTheme.paddings.medium),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    }
                }
            } else if (state.isLoadMoreFailed) {
                // The retry line sends the same Retry action as the full-page error view.
                item(key = FAVORITE_LIST_FOOTER_KEY) {
                    Text(
                        text = "加载失败，点击重试",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onAction(FavoriteListAction.Retry) }
                            .padding(MyukoTheme.paddings.medium),
                        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                        style = MyukoTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** Must not collide with any favorite id in the same LazyColumn. */
private const val FAVORITE_LIST_FOOTER_KEY = "favorite_load_more_footer"

@Composable
private fun FavoriteItemRow(
    item: FavoriteItem,
    isEditing: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
    ) {
        // The selection mark only exists in edit mode. A tint of Unspecified leaves the vectors in
        // the colors passed to Check1 and circle.
        if (isEditing) {
            Icon(
                imageVector = if (isSelected) {
                    AppIcons.Check1(SolidColor(MyukoTheme.colorScheme.brandColor))
                } else {
                    AppIcons.circle(SolidColor(MyukoTheme.colorScheme.textAndIconColorDisabled))
                },
                contentDescription = if (isSelected) "已选中" else "未选中",
                modifier = Modifier.size(16.dp),
                tint = Color.Unspecified,
            )
        }
        // An empty poster url falls back to the cover url.
        AsyncImage(
            url = item.posterUrl.ifEmpty { item.coverUrl },
            contentDescription = item.videoName,
            modifier = Modifier.size(width = 120.dp, height = 68.dp).clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        ) {
            // A series name, when present, replaces the video's own name.
            Text(
                text = item.series?.name ?: item.videoName,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MyukoTheme.typography.bodyLarge,
            )
            Text(
                text = favoriteProgressText(item),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                style = MyukoTheme.typography.bodySmall,
            )
        }
    }
}

/** 观看进度一行：有集号写"观看至第N集"，否则用服务端进度文案，都没有时为"尚未观看"。 */
internal fun favoriteProgressText(item: FavoriteItem): String = when {
    // The episode number wins even when progress text exists; for example, watchEpisodeNum 3 gives
    // '观看至第3集'.
    item.watchEpisodeNum != null -> "观看至第${item.watchEpisodeNum}集"
    // Progress made only of whitespace counts as missing and falls through to '尚未观看'.
    item.watchProgress.isNotBlank() -> item.watchProgress
    else -> "尚未观看"
}

@Composable
private fun FavoriteEditBar(state: FavoriteListState, onAction: (FavoriteListAction) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MyukoTheme.colorScheme.bgColorPage)
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label follows isAllSelected, but both labels send the same ToggleSelectAll.
        SingleText(
            text = if (state.isAllSelected) "取消全选" else "全选",
            modifier = Modifier.clickable { onAction(FavoriteListAction.ToggleSelectAll) },
            style = MyukoTheme.typography.bodyLarge,
        )
        Spacer(modifier = Modifier.weight(1f))
        // While a batch delete runs, the button is disabled and reads '删除中…'; otherwise it shows
        // the selected count, such as '取消收藏(2)'. A tap sends BatchDelete, not ConfirmBatchDelete.
        SingleText(
            text = if (state.isBatchDeleting) "删除中…" else "取消收藏(${state.selectedItems.size})",
            modifier = Modifier.clickable(enabled = !state.isBatchDeleting) { onAction(FavoriteListAction.BatchDelete) },
            style = MyukoTheme.typography.bodyLarge,
        )
    }
}
