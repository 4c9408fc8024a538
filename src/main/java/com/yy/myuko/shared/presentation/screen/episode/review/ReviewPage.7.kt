/*
 * Renders an episode's review page. A ReviewViewModel built with the initial sort supplies both
 * state and config. Inside a pull-to-refresh box, the page shows a full-page loader, an error view
 * or a lazy list, with a write button pinned to the bottom-end corner. Scrolling near the list's
 * end asks the ViewModel for more, and changing the selected label jumps back to the top. A modal
 * sheet pushes the chosen sort type to the ViewModel, and ReviewMenuSheet turns one review's menu
 * choices into ReviewAction callbacks.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.business.skins.ui.SkinsAwareLoadingImage
import com.yy.myuko.business.skins.ui.SkinsLoadingType
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.review.model.VideoReview
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Delete
import com.yy.myuko.shared.presentation.res.icon.Edit
import com.yy.myuko.shared.presentation.res.icon.Feedback
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.PanelCardItems
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.SettingsRow
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPanelSheet

@OptIn(ExperimentalMaterial3Api::class)
@Suppress("DestructuringDeclarationWithTooManyEntries")
@Composable
fun ReviewPage(
    bangumiVm: BangumiViewModel,
    restriction: ClickRestriction,
    modifier: Modifier = Modifier,
    initialSort: ReviewSortType = ReviewSortType.Time,
    onNavToDetail: (reviewId: Long) -> Unit,
    onNavToWrite: (reviewId: Long?) -> Unit,
) {
    // The viewModel factory lambda runs only when no ReviewViewModel exists yet for the current
    // owner, so initialSort takes effect on first creation and later changes to that parameter are
    // ignored while the same ViewModel lives.
    val reviewVm: ReviewViewModel = viewModel { ReviewViewModel(initialSort) }

    // Destructuring is positional over the state's componentN functions, so reordering that
    // class's properties would silently swap same-typed values such as the three Booleans.
    val (reviews: List<VideoReview>,
            allReviews: List<VideoReview>,
            sort: ReviewSortType,
            isRefreshing: Boolean,
            isLoadingMore: Boolean,
            hasMore: Boolean,
            selectedLabel: String, menuReview: VideoReview?, deleteTargetId: Long?) = reviewVm.state

    // Held with remember, not rememberSaveable, so the sheet's open flag survives recomposition
    // but not recreation of the composition.
    var showSortSheet by remember { mutableStateOf(false) }

    val listState: LazyListState = rememberLazyListState()

    // Keyed on selectedLabel and the ViewModel, this effect restarts on every label change and on
    // first composition, each time jumping the list to its first item.
    LaunchedEffect(selectedLabel, reviewVm) {
        listState.scrollToItem(0)
    }

    // The flags and size are keys so the collector is restarted with fresh hasMore and
    // isLoadingMore values instead of reading ones captured when it started.
    LaunchedEffect(listState, allReviews.size, hasMore, isLoadingMore) {
        snapshotFlow {
            val layout: LazyListLayoutInfo = listState.layoutInfo
            // With nothing laid out, the index falls back to -1; rawSize > 0 below keeps an empty
            // list from triggering a load.
            val last = layout.visibleItemsInfo.lastOrNull()?.index ?: -1
            Triple(last, allReviews.size, layout.totalItemsCount)
        }.collect { (lastVisible, rawSize, total) ->
            if (hasMore && !isLoadingMore && rawSize > 0) {
                // Fires when one of the last two items is visible, for example items 18 or 19 when
                // total is 20; snapshotFlow only emits when the triple changes, and the
                // isLoadingMore guard stops repeats once loading starts.
                if (lastVisible >= total - 2) reviewVm.loadMore()
            }
        }
    }

    val config = reviewVm.config

    // The handler is given the restriction and the consume callback, and its retry path refreshes
    // the reviews through the ViewModel.
    RestrictionErrorHandler(restriction, config.onErrorConsumed) { retry -> reviewVm.refresh() }

    // The refresh indicator follows isRefreshing from state, and a pull calls config.onRefresh;
    // the box scope is what lets the action button use align below.
    PullToRefreshBox(isRefreshing, config.onRefresh, modifier = modifier.fillMaxSize()) {
        // config.status alone picks the body; Idle draws nothing here, yet the action button is
        // still shown.
        when (config.status) {
            LoadingStatus.Loading -> ReviewLoadingState(modifier = Modifier.fillMaxSize(), fullPage = true)
            LoadingStatus.Error -> {
                val message = when (val restriction = restriction) {
                    is ClickRestriction -> "需要登录后发送短评"
                    is ClickRestriction -> expr<String> { "无权限发送短评" }()
                    else -> "评论暂时不可用"
                }
                // Retry goes through the same refresh path as the pull gesture.
                ErrorState(
                    message = message,
                    modifier = Modifier.fillMaxSize(),
                    onRetry = {
                        reviewVm.refresh()
                    },
                )
            }

            // The 96dp bottom padding lets the last items scroll clear of the button drawn over
            // the bottom-end corner.
            LoadingStatus.Success -> LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 96.dp),
            ) {
                item {
                    ReviewsFilterHeader()
                }

                // This item always exists, empty when not loading, so totalItemsCount does not
                // change as the spinner appears and disappears.
                item {
                    if (isLoadingMore) {
                        ReviewLoadingState(modifier = Modifier.fillMaxWidth(), fullPage = false)
                    }
                }

                item {
                    androidx.compose.foundation.layout.Spacer(Modifier.height(24.dp))
                }
            }

            LoadingStatus.Idle -> Unit
        }

        // Composed after the status content so it is drawn on top of it; writing from here passes
        // no review id.
        ReviewActionButton(
            restriction = restriction,
            modifier = Modifier.align(Alignment.BottomEnd),
            onWriteClick = { onNavToWrite(null) },
        )
    }

    if (showSortSheet) {
        ModalBottomSheet(
            onDismissRequest = { showSortSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Text(
                text = "排序",
                style = MyukoTheme.typography.titleMedium,
                modifier = Modifier.padding(16.dp),
            )

            Column(modifier = Modifier.padding(bottom = 24.dp)) {
                // One row per enum entry in declaration order; both the row highlight and its
                // radio button compare against the current sort from state.
                ReviewSortType.entries.forEach { type ->
                    val withTip = (type == ReviewSortType.Time)
                    // A tap changes the sort in the ViewModel and then closes the sheet; the
                    // radio's onClick is null so the whole row handles the tap.
                    NavigationDrawerItem(
                        selected = (sort == type),
                        label = {
                            Column {
                                Text(text = type.title)
                                if (withTip) {
                                    Text(
                                        text = "推荐：仅显示超过20字或含有图片的短评，且按点赞数排序",
                                        style = MyukoTheme.typography.labelSmall,
                                        color = MyukoTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.padding(top = 2.dp),
                                    )
                                }
                            }
                        },
                        icon = {
                            RadioButton(selected = (sort == type), onClick = null)
                        },
                        onClick = {
                            reviewVm.changeSort(type)
                            showSortSheet = false
                        },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun ReviewLoadingState(
    modifier: Modifier = Modifier,
    fullPage: Boolean = false,
) {
    // The caller's modifier comes first, then full width and large theme padding, so the indicator
    // is centred in a padded row whether it fills the page or sits inline.
    Row(
        modifier = modifier.fillMaxWidth().padding(MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Full-page loading uses the skin-aware image, inline loading a plain spinner
        if (fullPage) {
            SkinsAwareLoadingImage(SkinsLoadingType.Page, 120.dp) {
                CircularProgressIndicator(color = MyukoTheme.colorScheme.brandColor)
            }
        } else {
            CircularProgressIndicator(color = MyukoTheme.colorScheme.brandColor)
        }
    }
}

@Composable
private fun ReviewMenuSheet(
    state: ReviewState,
    onAction: (ReviewAction) -> Unit,
) {
    // Draws nothing when no review is targeted, so the sheet's visibility is driven entirely by
    // state.menuReview.
    val review = state.menuReview ?: return
    // Dismissal only sends DismissMenu; the sheet disappears once the state clears menuReview and
    // this early return takes effect.
    VerticalPanelSheet(true, onDismissRequest = { onAction(ReviewAction.DismissMenu) }) {
        PanelCardItems(Modifier.padding(MyukoTheme.paddings.huge)) {
            // Ownership decides the options: your own review offers edit and delete, anyone else's
            // offers report.
            if (review.isOwn) {
                item {
                    SettingsRow(
                        icon = AppIcons.Edit,
                        title = "编辑",
                        onClick = { onAction(ReviewAction.Edit(review.id)) },
                    )
                }
                item {
                    // Delete is tinted with the theme's error color and only reports the review id
                    // through onAction.
                    SettingsRow(
                        icon = AppIcons.Delete,
                        title = "删除",
                        contentColor = MyukoTheme.colorScheme.errorColor,
                        onClick = { onAction(ReviewAction.Delete(review.id)) },
                    )
                }
            } else {
                // Report sends ShowReport with the review id, leaving what follows to the action
                // handler.
                item {
                    SettingsRow(
                        icon = AppIcons.Feedback,
                        title = "举报",
                        onClick = { onAction(ReviewAction.ShowReport(review.id)) },
                    )
                }
            }
        }
    }
}
