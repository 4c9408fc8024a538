package com.yy.myuko.shared.presentation.screen.episode.comment

import com.yy.myuko.shared.domain.auth.model.LoginState

/**
 * 登录态变化处理。
 *
 * 先记录变更前后的会话快照:
 * - 会话发生变化且已有视频: 取消进行中的回复加载, 清空列表与输入内容, 重新拉取第一页。
 * - 会话未变: 只同步 currentUserId, 并从列表与详情评论中过滤被屏蔽作者的评论。
 *
 * 未登录时 currentUserId 为空字符串。
 */
internal suspend fun CommentViewModel.handleLoginStateChange(
    loginState: LoginState,
) {
    // The snapshot is taken before the update so that a real session switch can be told apart from
    // the same login state arriving again.
    val previous = accountSessionTracker.snapshot()
    accountSessionTracker.update(loginState)
    val current = accountSessionTracker.snapshot()
    val newUserId = (loginState as? LoginState.LoggedIn)
        ?.userId
        .orEmpty()

    // With a blank videoId there is nothing to reload, so even a session switch takes the in-place
    // sync branch below.
    if (previous != current && state.value.videoId.isNotBlank()) {
        // 会话切换: 取消旧的回复加载, 重置列表后重新拉首页
        cancelReplyLoad()
        // isInitialLoadInProgress is raised before the fetch starts, and the previous account's data and
        // draft are dropped.
        updateState {
            it.copy(
                comments = emptyList(),
                totalCount = 0,
                hasMore = false,
                isInitialLoadInProgress = true,
                detailComment = null,
                replyTargetContext = null,
                drafts = emptyMap(),
                postingDraftKeys = emptySet(),
                currentUserId = newUserId,
                loadError = null,
            )
        }
        loadComments(pageIndex = 1, isRefresh = true)
    } else {
        // 会话未变: 同步 currentUserId, 并过滤被屏蔽作者的评论
        updateState {
            it.copy(
                comments = it.comments.withoutBlockedAuthors(newUserId),
                detailComment = it.detailComment?.let { comment ->
                    listOf(comment).withoutBlockedAuthors(newUserId).firstOrNull()
                },
                currentUserId = newUserId,
            )
        }
    }
}
