/*
 * Renders a scrollable comment list with a sort selector, a body, a footer and optional
 * pull-to-refresh. The pure function commentListBodyMode picks the body first: comments, an empty
 * placeholder or an error placeholder. commentListFooterState then derives the footer from that
 * body mode, so the body mode must be computed before the footer. Infinite loading runs through a
 * derived "near the end" flag and a LaunchedEffect that calls onLoadMore. The same list content is
 * placed either inside a pull-to-refresh layout or inside a plain Box, below an optional header.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.lazy.distinctItems
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.EdgeDisplayState
import com.yy.myuko.core.ui.foundation.widgets.LodeEdge
import com.yy.myuko.core.ui.foundation.widgets.RingProgressIndicator
import com.yy.myuko.core.ui.foundation.widgets.VerticalPullTLoadLayout
import com.yy.myuko.core.ui.foundation.widgets.rememberLoadLayoutState
import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import com.yy.myuko.shared.domain.membership.model.isMember
import com.yy.myuko.shared.presentation.membership.rememberMemberLevel
import com.yy.myuko.shared.presentation.screen.episode.comment.EmptyComment
import com.yy.myuko.shared.presentation.screen.episode.comment.findCommentById
import com.yy.myuko.shared.presentation.screen.episode.component.rememberDebouncedLoadingVisibility
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import com.yy.myuko.shared.presentation.widget.ListFooterRow
import com.yy.myuko.shared.presentation.widget.ListFooterState
import com.yy.myuko.shared.presentation.widget.RevealListFooterEffect
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.presentation.widget.rememberListOverflowsViewport

/**
 * Counted in lazy items rather than comments, because the sort selector, footer and spacer items
 * are included in totalItemsCount.
 */
private const val PreloadThreshold = 3

/**
 * Callers own all state: this composable only reads the flags it receives and reports user actions
 * through the callbacks, so every load, retry and selection goes back through the caller.
 */
@Composable
internal fun CommentListContent(
    comments: List<Comment>,
    isLoadingMore: Boolean,
    isRefreshing: Boolean = false,
    isLoadingComments: Boolean = false,
    pullEnabled: Boolean = true,
    hasMore: Boolean,
    sortType: CommentSortType = CommentSortType.HOT,
    modifier: Modifier = Modifier,
    canPull: (() -> Boolean)? = null,
    onLoadMore: (() -> Unit)? = null,
    loadMoreEnabled: Boolean = true,
    isSortSwapping: Boolean = false,
    onItemLikeClick: ((String) -> Unit)? = null,
    onItemCommentClick: (Comment) -> Unit,
    onItemReplyClick: ((Comment) -> Unit)? = null,
    onItemMoreClick: ((Comment) -> Unit)? = null,
    onSortChange: ((CommentSortType) -> Unit)? = null,
    header_modifier: Modifier = Modifier,
    header: (@Composable () -> Unit)? = null,
    bottomPadding: Dp = 0.dp,
    onReportClick: ((String) -> Unit)? = null,
    selectedCommentId: String? = null,
    showTopDivider: Boolean = false,
    showBottomDivider: Boolean = false,
    onMenuItemClick: ((CommentMenuItem) -> Unit)? = null,
    onMenuDismiss: (() -> Unit)? = null,
    listState: LazyListState? = null,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
    isLoadMoreFailed: Boolean = false,
) {
    // An empty list still counts as List while isLoadingComments is true, so the centered spinner
    // overlay shows instead of the empty or error placeholder.
    val bodyMode = commentListBodyMode(
        isEmpty = comments.isEmpty(),
        errorMessage = errorMessage,
        isLoadingComments = isLoadingComments,
    )
    // A caller-supplied state lets the parent control or observe scrolling; without one, a state
    // is remembered here.
    val lazyListState = listState ?: rememberLazyListState()
    // Load-more is disabled on the pull layout because paging is driven by shouldLoadMore below;
    // the layout only refreshes.
    val refreshState = rememberLoadLayoutState(isEnableLoadMore = false)
    // This flag, derived from isLoadingComments, decides whether the centered ring spinner
    // overlays the list.
    val showMainListComposition = rememberDebouncedLoadingVisibility(isLoadingComments)
    // This value is passed as overflows, so an End footer only appears when the list is taller
    // than the viewport.
    val showListFooter = rememberListOverflowsViewport(lazyListState)
    val firstCommentId = comments.firstOrNull()?.id
    // Both reveal states are keyed partly on the first comment's id, so a new head comment after a
    // sort change drives the reveal animation.
    val revealSortSwap = rememberMinRevealState(
        rememberSortSwapRevealState(sortType, firstCommentId),
        rememberPrecomposeRevealState(isSortSwapping, firstCommentId),
    )
    // These head ids map each comment to a slot index through sortSwapSlotIndex, which staggers
    // the reveal of the leading cards.
    val sortSwapHeadIds = rememberSortSwapHeadIds(comments) { it.id }
    // A null result means no footer row is emitted, and a bottom Spacer is added instead.
    val footerState = commentListFooterState(
        bodyMode = bodyMode,
        isLoading = isLoadingMore,
        isFailed = isLoadMoreFailed,
        hasMore = hasMore,
        overflows = showListFooter,
    )
    // The key string must match the footer item key used in the LazyColumn, so that a Failed
    // footer can be brought into view.
    RevealListFooterEffect(
        lazyListState,
        footerState == ListFooterState.Failed,
        "comment_list_footer",
    )

    // 最后一个可见项距列表末尾不足 PreloadThreshold 项时视为需要加载更多。
    val shouldLoadMore by remember(lazyListState) {
        // derivedStateOf turns frequent layout changes into a Boolean that only notifies readers
        // when it flips.
        derivedStateOf {
            val last = lazyListState.layoutInfo.visibleItemsInfo.lastOrNull()
            val total = lazyListState.layoutInfo.totalItemsCount
            // Example: with 12 total items and a threshold of 3, loading is wanted once the last
            // visible index reaches 9. When there is no visible item, the result is false.
            last != null && last.index >= total - PreloadThreshold
        }
    }

    // The effect relaunches when any of the conditions it reads changes, so it fires again when a
    // blocking condition clears while shouldLoadMore stays true.
    LaunchedEffect(shouldLoadMore, loadMoreEnabled, hasMore, isLoadingMore, isRefreshing, isLoadMoreFailed) {
        // isLoadMoreFailed blocks automatic paging after a failure, so loading resumes only
        // through the footer's retry or a change to the flags.
        if (loadMoreEnabled && shouldLoadMore && hasMore && !isLoadingMore && !isRefreshing && !isLoadMoreFailed) {
            onLoadMore?.invoke()
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header sits outside the scrolling and pull area, above the weighted list region.
        header?.invoke()
        // The list is defined once as a lambda so both the pull and the no-pull branches render
        // identical content.
        val listContent: @Composable () -> Unit = {
            Box(modifier = Modifier.fillMaxSize()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = lazyListState,
                    contentPadding = PaddingValues(bottom = bottomPadding),
                    verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
                ) {
                    // The sort selector item is always emitted under a fixed key, even when it is
                    // empty because onSortChange is null, so the body items always start at index
                    // 1.
                    item(
                        key = "comment_sort_selector",
                        contentType = "comment_sort_selector",
                    ) {
                        if (onSortChange != null) {
                            CommentSortSelector(
                                sortBy = sortType,
                                onSortByChange = onSortChange,
                                modifier = header_modifier,
                            )
                        }
                    }
                    when {
                        // While a retry refresh runs, the error placeholder is swapped for a
                        // spinner in the same full-size box.
                        bodyMode == CommentListBodyMode.Error -> {
                            item {
                                Box(
                                    modifier = header_modifier.fillParentMaxSize(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    if (isRefreshing) {
                                        RingProgressIndicator(
                                            modifier = Modifier
                                                .size(24.dp)
                                                .testTag("comment_list_retry_loading"),
                                            color = MyukoTheme.colorScheme.brandColor,
                                            strokeWidth = MyukoTheme.paddings.extraSmall,
                                        )
                                    } else {
                                        StatusPlaceholder(
                                            state = StatusState.Error(
                                                onRetry = {
                                                    // 未提供重试回调时退回为下拉刷新。
                                                    if (onRetry != null) {
                                                        onRetry()
                                                    } else {
                                                        // When no retry callback is given, the pull
                                                        // predicate is called for its side effect and its
                                                        // Boolean result is ignored.
                                                        canPull?.invoke()
                                                    }
                                                },
                                            ),
                                        )
                                    }
                                }
                            }
                        }

                        // The empty placeholder fills the parent so it sits centered in the
                        // visible list area.
                        bodyMode == CommentListBodyMode.Empty -> {
                            item {
                                EmptyComment(header_modifier.fillParentMaxSize())
                            }
                        }

                        else -> {
                            // Cards are keyed by comment id, so the list keeps item identity when
                            // the order or content changes.
                            distinctItems(
                                items = comments,
                                key = { it.id },
                                contentType = { "comment_card" },
                            ) { comment ->
                                SortSwapRevealSlot(
                                    revealSortSwap,
                                    sortSwapSlotIndex(sortSwapHeadIds, comment.id),
                                ) {
                                    // The member level is resolved per comment, and it is only
                                    // passed to the card when it represents a member.
                                    val craftedLevel = rememberMemberLevel(comment.levelId)
                                    Column(
                                        modifier = Modifier,
                                        verticalArrangement = Arrangement.Top,
                                    ) {
                                        // Reply falls back to the general comment click handler
                                        // when no reply handler is given.
                                        CommentItemCard(
                                            comment = comment,
                                            isLiked = comment.isLiked,
                                            showReplies = true,
                                            level = craftedLevel.takeIf { it.isMember() },
                                            dateText = comment.dateText,
                                            onToggleLike = { onItemLikeClick?.invoke(comment.id) },
                                            onClickComment = { onItemCommentClick(comment) },
                                            onClickReply = { (onItemReplyClick ?: onItemCommentClick)(comment) },
                                            onClickReplySummary = { onItemCommentClick(comment) },
                                            onMenuClick = { onItemMoreClick?.invoke(comment) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // The footer's retry calls onLoadMore directly, bypassing the effect guards;
                    // this is the path out of the Failed state.
                    footerState?.let {
                        item(key = "comment_list_footer") {
                            ListFooterRow(
                                state = it,
                                modifier = Modifier.testTag("comment_list_footer"),
                                onRetry = { onLoadMore?.invoke() },
                            )
                        }
                    }
                    // When there is no footer, a spacer keeps blank room at the bottom of the
                    // list.
                    if (footerState == null) {
                        item {
                            Spacer(Modifier.height(MyukoTheme.paddings.massive))
                        }
                    }
                }
                // The spinner is drawn in the Box over the LazyColumn, so the list stays composed
                // underneath it.
                if (showMainListComposition) {
                    Box(
                        modifier = Modifier.align(Alignment.Center),
                        contentAlignment = Alignment.Center,
                    ) {
                        RingProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = MyukoTheme.colorScheme.brandColor,
                            strokeWidth = MyukoTheme.paddings.extraSmall,
                        )
                    }
                }
            }
            if (selectedCommentId != null && onMenuItemClick != null) {
                // The lookup only decides whether the menu marks the selected comment as deleted:
                // a missing comment yields null, which counts as not deleted.
                val selectedComment = comments.findCommentById(selectedCommentId)
                // The menu is passed true because its visibility is controlled by whether this
                // block composes at all, that is, by selectedCommentId and onMenuItemClick being
                // non-null.
                CommentMenu(
                    true,
                    onMenuItemClick,
                    onDismiss = { onMenuDismiss?.invoke() },
                    isRestricted = selectedComment?.isDeleted == true,
                )
            }
        }
        // Both branches take weight(1f), so the list fills whatever height the header leaves.
        if (pullEnabled) {
            // A null canPull means pulling is never allowed, and the empty indicator lambda means
            // no pull indicator is drawn.
            VerticalPullTLoadLayout(
                isRefreshing,
                { canPull?.invoke() ?: false },
                Modifier.weight(1f),
                loadLayoutState = refreshState,
                indicatorBuilder = { _: LodeEdge, _: EdgeDisplayState, _: Float -> },
            ) {
                listContent()
            }
        } else {
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                listContent()
            }
        }
    }
}

/**
 * 评论列表主体的展示模式：列表、空态或错误态。
 */
internal enum class CommentListBodyMode {
    List,
    Empty,
    Error,
}

/**
 * Example: empty, not loading and errorMessage "x" gives Error; the same case with a null message
 * gives Empty; any non-empty list gives List even when an error message is present.
 */
internal fun commentListBodyMode(
    isEmpty: Boolean,
    errorMessage: String?,
    isLoadingComments: Boolean,
): CommentListBodyMode = when {
    isEmpty && !isLoadingComments -> when {
        errorMessage != null -> CommentListBodyMode.Error
        else -> CommentListBodyMode.Empty
    }

    else -> CommentListBodyMode.List
}

/** 评论列表 footer：仅在列表模式下展示 Loading / Failed / End；不足一屏时不展示 End。 */
internal fun commentListFooterState(
    bodyMode: CommentListBodyMode,
    isLoading: Boolean,
    isFailed: Boolean,
    hasMore: Boolean,
    overflows: Boolean,
): ListFooterState? = when {
    // Placeholder bodies never get a footer, so a failed load-more cannot stack under an empty or
    // error state.
    bodyMode != CommentListBodyMode.List -> null
    // The order sets priority: an active load shows Loading even if the previous attempt failed;
    // for example, isLoading and isFailed both true yields Loading.
    isLoading -> ListFooterState.Loading
    isFailed -> ListFooterState.Failed
    // Example: hasMore false with overflows false yields null, so a short list shows no end
    // marker.
    !hasMore && overflows -> ListFooterState.End
    else -> null
}
