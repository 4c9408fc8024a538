/*
 * Reads the state once, then marks the initial load as in progress and refetches page one as a
 * refresh.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

/**
 * 网络恢复时若当前处于"第一页加载失败"状态,启动一次自动重拉。
 */
internal suspend fun CommentViewModel.retryFirstPageIfFailed() {
    if (!isFirstPageLoadFailed(state.value)) return
    updateState {
        it.copy(
            isInitialLoadInProgress = true,
        )
    }
    loadComments(pageIndex = 1, isRefresh = true)
}
