/*
 * Guards the LoadMore action so a page request is only flagged when a video is set and no other
 * load is running.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/** 仍有更多数据且当前没有加载进行中时，标记开始加载更多。 */
internal suspend fun reviewLoadMoreMutation(
    state: ChangeableState<ReviewState>,
    more: ReviewAction.LoadMore,
): ChangedState<ReviewState> = if (state.snapshot.videoId.isBlank() ||
    !state.snapshot.hasMore ||
    state.snapshot.isLoading ||
    state.snapshot.isLoadingMore
) {
    // Both a first-page load (isLoading) and a page load (isLoadingMore) block this, so page
    // requests never overlap either one; a new attempt also clears the previous
    // loadMoreErrorMessage.
    state.noChange()
} else state.mutate { it.copy(isLoadingMore = true, loadMoreErrorMessage = null) }
