/*
 * Renders the pages of an episode screen's tab pager and holds the small handlers those pages use.
 * episodePageContent maps a page index to an EpisodeTab and renders one of three things: the
 * detail page, the comments page or the reviews page. The detail page can appear as an error view,
 * as an empty deferred placeholder, or as a pull-to-refresh body. The comments page turns each UI
 * event into a CommentAction sent to an optional handler. The sheet helpers write caller-owned
 * MutableState<Boolean> flags, and scrollToTab and the page builder both read or drive the same
 * PagerState.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.yy.myuko.core.ui.foundation.widgets.VerticalPullTLoadLayout
import com.yy.myuko.core.ui.foundation.widgets.rememberLoadLayoutState
import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import com.yy.myuko.shared.presentation.screen.episode.EpisodeScreenWidgets
import com.yy.myuko.shared.presentation.screen.episode.EpisodeTab
import com.yy.myuko.shared.presentation.screen.episode.FavoriteUiState
import com.yy.myuko.shared.presentation.screen.episode.LikeUiState
import com.yy.myuko.shared.presentation.screen.episode.LocalEpisodeDetailPageDeferred
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentState
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentsPage
import com.yy.myuko.shared.presentation.screen.episode.component.EpisodeSheetOpenGuard
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.VideoDetailUiModel
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewAction
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewPage
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewState
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Closes an episode sheet in response to a dismiss request, unless the guard vetoes it.
 */
private fun onEpisodeSheetDismiss(
    sheetGuard: EpisodeSheetOpenGuard,
    isSheetOpen: MutableState<Boolean>,
) {
    // When shouldIgnoreDismiss() returns true, isSheetOpen keeps its current value, so the sheet
    // stays open for that dismiss request.
    if (!sheetGuard.shouldIgnoreDismiss()) {
        isSheetOpen.value = false
    }
}

/**
 * Handles a pick from the episode sheet by closing the sheet and then reporting the chosen
 * episode.
 */
private fun onEpisodeSheetItemSelected(
    onEpisodeClick: (EpisodeUiItem) -> Unit,
    isSheetOpen: MutableState<Boolean>,
    episode: EpisodeUiItem,
) {
    // The flag is cleared before the callback runs, so the callback already sees the sheet as
    // closed.
    isSheetOpen.value = false
    onEpisodeClick(episode)
}

/**
 * Starts an animated scroll of the pager to the tab at index, without waiting for it to finish.
 */
private fun scrollToTab(
    scope: CoroutineScope,
    pagerState: PagerState,
    index: Int,
) {
    // animateScrollToPage is a suspend function, so it runs in a coroutine launched in scope. This
    // function returns at once, and cancelling scope stops the animation part-way.
    scope.launch {
        pagerState.animateScrollToPage(index)
    }
}

// Builds the pager page for the tab at [page]: detail, comments or reviews.
@Composable
private fun PagerScope.episodePageContent(
    tabs: List<EpisodeTab>,
    showDetailError: Boolean,
    detailErrorMessage: String,
    detailLoading: Boolean,
    onDetailRetry: () -> Unit,
    pullRefreshEnabled: Boolean,
    onDetailRefresh: () -> Unit,
    pagerState: PagerState,
    commentState: CommentState,
    selectedComment: Comment?,
    highlightKey: Long,
    contentState: EpisodeContentState,
    comments: List<Comment>,
    commentsEnabled: Boolean,
    showCommentInput: Boolean,
    sortType: CommentSortType,
    onCommentAction: ((CommentAction) -> Unit)?,
    reviewState: ReviewState,
    onReviewAction: (ReviewAction) -> Unit,
    isHeaderVisible: Boolean,
    isFooterVisible: Boolean,
    onHeaderClick: () -> Unit,
    title: String,
    detail: VideoDetailUiModel?,
    recommendations: List<FilmUiModel>,
    selectedIndex: Int,
    likeState: LikeUiState,
    favoriteState: FavoriteUiState,
    isFavoriteEnabled: Boolean,
    episodeItems: List<EpisodeUiItem>,
    extraItems: List<EpisodeExtraListItem>,
    onEpisodeClick: (EpisodeUiItem) -> Unit,
    onFilmClick: (FilmUiModel) -> Unit,
    onRefresh: () -> Unit,
    onLikeClick: () -> Unit,
    onShare: () -> Unit,
    onExtraItemClick: () -> Unit,
    onExtraItemUnmapped: () -> Unit,
    sheetGuard: EpisodeSheetOpenGuard,
    onCastClick: (EpisodeExtraListItem) -> Unit,
    onCooperationClick: (EpisodeExtraListItem) -> Unit,
    onCommentClick: () -> Unit,
    descriptionSheetPlacement: DescriptionSheetPlacement?,
    shareText: String,
    isSharable: Boolean,
    onLoadMoreEpisodes: () -> Unit,
    supportSummaryHidden: Boolean,
    labelsHidden: Boolean,
    updateTimeHidden: Boolean,
    detailMoreHidden: Boolean,
    descriptionHidden: Boolean,
    seasonHidden: Boolean,
    extraItemClickDisabled: Map<String, Boolean>,
    isCommentSheetOpen: MutableState<Boolean>,
    isDescriptionSheetOpen: MutableState<Boolean>,
    page: Int
) {
    // getOrNull turns an out-of-range page into null instead of throwing. For example, with two
    // tabs, page 2 resolves to null and falls into the empty branch.
    when (tabs.getOrNull(page)) {
        // Shows the load error first; otherwise shows the deferred placeholder or the
        // pull-to-refresh detail body.
        EpisodeTab.Detail ->
            if (showDetailError) {
                // The retry control reflects detailLoading through isRetrying, so it shows
                // progress while a retry is under way.
                DetailLoadErrorState(
                    message = detailErrorMessage,
                    isRetrying = detailLoading,
                    onRetry = onDetailRetry,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // While the composition-local flag is true, only an empty full-size Box tagged for
                // tests is composed. The detail body is not built until the flag turns false.
                if (LocalEpisodeDetailPageDeferred.current.value) {
                    Box(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .testTag("episode_detail_page_deferred"),
                    )
                } else {
                    // Load-more is turned off, so this layout only offers pull-to-refresh at the
                    // top.
                    val pullState = rememberLoadLayoutState(enableLoadMore = false)
                    // The gate is remembered, so its internal state survives recompositions and
                    // changes of detailLoading.
                    val indicatorGate = remember { DetailPullIndicatorGate() }
                    // Keyed on detailLoading: each change cancels the running effect and starts
                    // episodeDetailPullEffect again with the new refreshing value.
                    LaunchedEffect(detailLoading) {
                        episodeDetailPullEffect(
                            gate = indicatorGate,
                            refreshing = detailLoading,
                        )
                    }

                    // The indicator's refreshing flag comes from
                    // indicatorGate.shown(detailLoading), not from detailLoading directly, so the
                    // gate decides when the indicator is visible. Whether the head state may show
                    // is checked through pullIndicatorAllowed with onDetailRefresh and the same
                    // gate.
                    VerticalPullTLoadLayout(
                        modifier = Modifier.fillMaxSize(),
                        refreshing = indicatorGate.shown(detailLoading),
                        onShowHeadStateAllowed = { pullIndicatorAllowed(onDetailRefresh, indicatorGate) },
                        pullRefreshEnable = pullRefreshEnabled,
                        pullState = pullState,
                        headIndicator = { DetailPullHeadIndicator() },
                    ) {
                        // The body receives the layout's content scope as boxScope, together with
                        // the caller-owned sheet flags that it reads and writes.
                        episodeDetailPageBody(
                            isHeaderVisible = isHeaderVisible,
                            isFooterVisible = isFooterVisible,
                            onHeaderClick = onHeaderClick,
                            contentState = contentState,
                            title = title,
                            detail = detail,
                            recommendations = recommendations,
                            selectedIndex = selectedIndex,
                            likeState = likeState,
                            favoriteState = favoriteState,
                            isFavoriteEnabled = isFavoriteEnabled,
                            episodeItems = episodeItems,
                            extraItems = extraItems,
                            onEpisodeClick = onEpisodeClick,
                            onFilmClick = onFilmClick,
                            onRefresh = onRefresh,
                            onLikeClick = onLikeClick,
                            onShare = onShare,
                            onExtraItemClick = onExtraItemClick,
                            onExtraItemUnmapped = onExtraItemUnmapped,
                            sheetGuard = sheetGuard,
                            onCastClick = onCastClick,
                            onCooperationClick = onCooperationClick,
                            onCommentClick = onCommentClick,
                            descriptionSheetPlacement = descriptionSheetPlacement,
                            shareText = shareText,
                            isSharable = isSharable,
                            pullRefreshEnabled = pullRefreshEnabled,
                            onPullRefresh = onDetailRetry,
                            onLoadMoreEpisodes = onLoadMoreEpisodes,
                            supportSummaryHidden = supportSummaryHidden,
                            labelsHidden = labelsHidden,
                            updateTimeHidden = updateTimeHidden,
                            detailMoreHidden = detailMoreHidden,
                            descriptionHidden = descriptionHidden,
                            seasonHidden = seasonHidden,
                            extraItemClickDisabled = extraItemClickDisabled,
                            isCommentSheetOpen = isCommentSheetOpen,
                            isDescriptionSheetOpen = isDescriptionSheetOpen,
                            boxScope = this,
                        )
                    }
                }
            }
        // Every comment callback goes through a helper that forwards to the nullable
        // onCommentAction. secondaryHighlightId is highlightKey only when no comment is selected
        // and this page is the current one; otherwise it is 0L. isTransparent is true only for a
        // non-current page while the pager is at rest, so a neighbouring page seen during a swipe
        // is not transparent.
        EpisodeTab.Comments ->
            EpisodeScreenWidgets.CommentsPage(
                items = comments,
                isCommentEnabled = commentsEnabled,
                isPullToRefresh = commentState.isPullToRefresh,
                isLoadingComments = commentState.isSortingComments,
                isLoadingCollapsed = showCommentInput,
                sortBy = sortType,
                replyTargetContext = commentState.replyTargetContext,
                onCommentClick = { onCommentSelected(onCommentAction, it) },
                onTopReached = { isCommentTopReached(onCommentAction) },
                onCommentReplyClick = { onCommentReply(commentState, onCommentAction, it) },
                onLoadMoreClick = { onCommentListRetry(onCommentAction) },
                onDraftChange = { onCommentInput(onCommentAction, it) },
                onSendClick = { content, parentId, rootId, replyToUserId, replyToUserName, replyToCommentId ->
                    onCommentSubmit(
                        onCommentAction,
                        content,
                        parentId,
                        rootId,
                        replyToUserId,
                        replyToUserName,
                        replyToCommentId,
                    )
                },
                onCommentLikeClick = { commentId -> onCommentLikeToggle(onCommentAction, commentId) },
                onSortChange = { onCommentSortChanged(onCommentAction, it) },
                onLogin = onCommentAction,
                menuVisibleCommentId = commentState.menuVisibleCommentId,
                onCommentMenuClick = { onCommentMenuRequested(onCommentAction, it) },
                isMenuOwnedByCurrentUser = commentState.isMenuOwnedByCurrentUser,
                canReportMenuTarget = commentState.canReportMenuTarget,
                onCommentMenuItemClick = { onCommentMenuItemSelected(commentState, onCommentAction, it) },
                onCommentMenuDismiss = { onCommentMenuDismissed(onCommentAction) },
                secondaryHighlightId =
                    if (selectedComment == null && pagerState.currentPage == page) highlightKey else 0L,
                listState = contentState.commentsListState,
                drafts = commentState.drafts,
                postingDraftKeys = commentState.postingDraftKeys,
                isLoadError = commentState.loadError,
                isLoadMoreError = commentState.loadMoreFailed,
                isCurrentPage = pagerState.currentPage == page,
                isTransparent = pagerState.currentPage != page && !pagerState.isScrollInProgress,
            )
        // List scroll state comes from contentState instead of being created here, so the reviews
        // position lasts as long as contentState, even if this page leaves composition.
        EpisodeTab.Reviews ->
            ReviewPage(
                state = reviewState,
                onAction = onReviewAction,
                listState = contentState.reviewsListState,
            )
        // An unknown page index renders nothing.
        null -> Unit
    }
}

/**
 * Turns a like tap on a comment into a ToggleLike action for that comment id.
 */
private fun onCommentLikeToggle(
    onCommentAction: ((CommentAction) -> Unit)?,
    commentId: String,
) {
    // The ?.invoke call means a null handler makes the tap do nothing.
    onCommentAction?.invoke(CommentAction.ToggleLike(commentId = commentId))
}
