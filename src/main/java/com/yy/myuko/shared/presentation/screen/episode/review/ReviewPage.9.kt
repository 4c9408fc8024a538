/*
 * Renders the review tab of an episode screen from a ReviewState and sends every user intent back
 * as a ReviewAction through onAction. The body is chosen in a fixed order: loading, then error,
 * then empty, then a lazy list made of an overview header, a sort row, the reviews and an optional
 * load-more footer. Debounced loading flags decide whether a refresh shows a full-screen spinner
 * or an overlay above existing reviews. The input bar sits under the body, and the editor, menu,
 * report and delete dialogs follow the column, all reading the same state.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.yy.myuko.shared.domain.review.model.VideoReview
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.rememberSortSwapRevealState
import com.yy.myuko.shared.presentation.screen.episode.component.rememberDebouncedLoadingVisibility

@Composable
internal fun ReviewPage(
    state: ReviewState,
    onAction: (ReviewAction) -> Unit,
    modifier: Modifier = Modifier,
    listState: LazyListState? = null,
) {
    // A caller-supplied list state lets the scroll position be owned outside this page; otherwise
    // one is remembered here.
    val materializedListState = listState ?: rememberLazyListState()
    val hasReviews = state.reviews.isNotEmpty()
    // Keyed on videoId, so PageVisible fires on first composition and again whenever the video
    // changes; a blank id sends nothing.
    LaunchedEffect(state.videoId) {
        if (state.videoId.isNotBlank()) onAction(ReviewAction.PageVisible)
    }
    // A silent reload counts only when the list is pending: isLoading true, isSilentReload true,
    // isListPending false gives false, so no spinner appears.
    val refreshing = (state.isLoading && !state.isSilentReload) || state.isListPending
    // The same refresh signal is split by whether reviews exist: full-screen when the list is
    // empty, overlay when it is not.
    val showFullScreenLoading = rememberDebouncedLoadingVisibility(refreshing && !hasReviews)
    val showReloadingOverlay = rememberDebouncedLoadingVisibility(refreshing && hasReviews)

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val loadError = state.loadErrorMessage
        when {
            // The raw condition also keeps this branch while the debounce has not yet shown the
            // spinner, so the error or empty body is not shown during that delay; the overview
            // then renders without a spinner.
            showFullScreenLoading || (refreshing && !hasReviews) -> {
                ReviewScrollableOverview(state = state, onAction = onAction) {
                    if (showFullScreenLoading) {
                        ReviewLoadingState(fullScreen = true)
                    }
                }
            }

            loadError != null -> {
                ReviewScrollableOverview(state = state, onAction = onAction) {
                    ReviewErrorState(text = loadError, onRetry = { onAction(ReviewAction.Retry) })
                }
            }

            state.reviews.isEmpty() -> {
                ReviewScrollableOverview(state = state, onAction = onAction) {
                    // Which of the two empty messages appears depends only on hasAnyRating.
                    ReviewEmptyState(text = if (state.hasAnyRating) "暂无影评" else "暂无评分")
                }
            }

            else -> {
                // weight(1f) gives the list all height left after the input bar, keeping the bar
                // at the bottom.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Built from the sort type and the first review's id, and handed only to the
                    // first item.
                    val sortRevealState = rememberSortSwapRevealState(
                        sortType = state.sortType,
                        firstItemId = state.reviews.firstOrNull()?.id,
                    )
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = materializedListState,
                    ) {
                        // Constant keys keep the header rows stable while review items change.
                        item(key = "review_overview", contentType = "review_overview") {
                            ReviewOverviewSection(
                                averageLabel = state.averageLabel,
                                ratingCountLabel = state.ratingCountLabel,
                                ratedCount = state.stats?.ratedCount ?: 0,
                                distribution = state.distribution,
                                userReview = state.userReview,
                                sortType = state.sortType,
                                onAction = onAction,
                            )
                        }
                        item(key = "review_sort", contentType = "review_sort") {
                            ReviewSortAndHeroReview(
                                state = state,
                                onChangeSort = { sort -> onAction(ReviewAction.ChangeSort(sort)) },
                            )
                        }
                        val reviews = state.reviews
                        // Index 0 always uses the plain id. Later items with a parentId get a
                        // composite key, for example id r5 with parentId r2 becomes "r5#reply_r2".
                        // The local named previousId holds the review's own parentId.
                        itemsIndexed(
                            items = reviews,
                            key = { index, review ->
                                val previousId = if (index > 0) review.parentId else null
                                if (previousId != null) "${review.id}#reply_${previousId}" else review.id
                            },
                        ) { index, review ->
                            if (index == 0) {
                                ReviewFirstItem(
                                    review = review,
                                    sortSwapState = sortRevealState,
                                    onAction = onAction,
                                )
                            } else {
                                val previous = reviews.getOrNull(index - 1)
                                val nextId = reviews.getOrNull(index + 1)?.id
                                // The predecessor's shape drives the end padding: a top-level
                                // predecessor gives 6dp, a last item after a reply gives 0dp, and
                                // other replies give 6dp.
                                val endPadding = when {
                                    previous !is VideoReview -> 20.dp
                                    previous.parentId.isNullOrEmpty() -> 6.dp
                                    nextId == null -> 0.dp // 最后一个回复，不再补足一个主评论的间隔基数 (2dp * 3)
                                    else -> 6.dp
                                }
                                // Only the second item gets 2dp. Later items get a negative top
                                // padding from responsiveScaledDp (-12 normal, -7 compact), which
                                // pulls them up toward the item above.
                                val topPadding = if (index == 1) 2.dp else com.yy.myuko.shared.core.util.responsiveScaledDp(
                                    normalDp = -12,
                                    compactDp = -7,
                                    minDp = -7,
                                )
                                Box(modifier = Modifier
                                    .fillMaxWidth()
                                    .layout { measurable, constraints ->
                                        val placeable = measurable.measure(constraints)
                                        val shift = topPadding.roundToPx()
                                        layout(placeable.width, (placeable.height + shift).coerceAtLeast(0)) {
                                            placeable.place(0, shift)
                                        }
                                    }
                                    .padding(start = 10.dp, end = endPadding)) {
                                    ReviewItem(
                                        review = review,
                                        onAction = onAction,
                                    )
                                }
                            }
                        }
                        // The footer exists only while hasMore is true. It shows loading progress
                        // and triggers LoadMore.
                        if (state.hasMore) {
                            item {
                                ReviewLoadMore(
                                    isLoadingMore = state.isLoadingMore,
                                    onLoadMore = { onAction(ReviewAction.LoadMore) },
                                )
                            }
                        }
                    }

                    // Drawn after the LazyColumn in the same Box, so it appears centered above the
                    // list; the test tag lets tests find it.
                    if (showReloadingOverlay) {
                        ReviewLoadingState(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .testTag("review_reloading"),
                        )
                    }
                }
            }
        }

        // The gate is passed only while the review is locked; otherwise the bar receives null.
        val watchGate = state.watchGate.takeIf { state.isReviewLocked }
        ReviewInputBar(gate = watchGate, onClick = { onAction(ReviewAction.ClickInput) })
    }

    // Composed outside the Column so they take no space in its vertical layout; each gets the full
    // state and onAction.
    ReviewEditorSheet(state = state, onAction = onAction)
    ReviewMenuSheet(state = state, onAction = onAction)
    ReviewReportSheet(state = state, onAction = onAction)
    ReviewDeleteConfirmDialog(state = state, onAction = onAction)
}
