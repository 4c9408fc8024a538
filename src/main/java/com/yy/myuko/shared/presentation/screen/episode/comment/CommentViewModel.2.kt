package com.yy.myuko.shared.presentation.screen.episode.comment

import com.yy.myuko.business.base.error.friendlyLoadErrorMessage
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.presentation.report.AccountSessionTracker
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import com.yy.myuko.shared.presentation.util.reusingEqualItemsFrom
import com.yy.myuko.shared.presentation.util.reusingIfEqual
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.koin.core.component.KoinComponent

class CommentViewModel : AbsMviViewModel<CommentState, CommentAction, CommentEffect>(), KoinComponent {
    val accountSessionTracker = AccountSessionTracker(::authRepository, ::profileRepository)

    // 按排序缓存首页快照：在途的 loadComments 在可见排序已切走时只写入对应缓存，不改写可见状态。
    private val sortCache = mutableMapOf<CommentSortCacheKey, CommentSortSnapshot>()
    // 尚未确认的乐观点赞，由 reconcileUnresolvedLikes 收敛。
    private val unresolvedLikes = mutableSetOf<CommentLikeKey>()

    private suspend fun loadComments(
        page: Int,
        refresh: Boolean,
        showErrorToast: Boolean = true,
        pullToRefresh: Boolean = false,
        append: Boolean = false
    ) {
        val state = this.state.value
        if (state.videoId.isBlank()) return
        val snapshot = accountSessionTracker.snapshot()
        val sortBy = state.sortBy

        val either = getCommentsUseCase(state.videoId, state.episodeNum, page, sortBy = sortBy)
        // State, sort and account are captured before the request. Every result is checked against
        // them afterwards so a late response cannot write into a changed session, season or sort.
        either.fold(
            ifLeft = { error ->
                if (
                    accountSessionTracker.isCurrent(snapshot, authRepository.loginState.value) &&
                    !isStaleSeason(state.videoId) &&
                    this.state.value.sortBy == sortBy &&
                    !append
                ) {
                    val firstPageRefresh = refresh && page == 1
                    // Only a non-refresh page after the first counts as a load-more failure, and
                    // the flag stays set once raised.
                    val loadMoreFailed = !refresh && page > 1
                    updateState {
                        it.copy(
                            isLoading = false,
                            isLoadingMore = false,
                            // 下拉刷新的指示器由调用方收起
                            isPullToRefresh = if (pullToRefresh) it.isPullToRefresh else false,
                            loadError = if (firstPageRefresh) error.friendlyLoadErrorMessage() else it.loadError,
                            loadMoreFailed = loadMoreFailed || it.loadMoreFailed
                        )
                    }
                    CommentLogger.w { "loadComments failed page=$page refresh=$refresh errorType=${error::class.simpleName}" }
                    // 加载更多失败、首屏空列表失败、静默的首屏刷新失败都不弹 toast。
                    val emptyFirstPage = firstPageRefresh && this.state.value.comments.isEmpty()
                    // A toast shows only for a non-empty first-page failure that was not silenced,
                    // or for other non-append failures.
                    if (!loadMoreFailed && !emptyFirstPage && (!firstPageRefresh || showErrorToast)) {
                        poseEffect(CommentEffect.ShowMessage(error.failureToast("加载评论失败")))
                    }
                }
            },
            ifRight = { result ->
                if (
                    !accountSessionTracker.isCurrent(snapshot, authRepository.loginState.value) ||
                    isStaleSeason(state.videoId)
                ) return@fold
                val accountId = snapshot.accountId
                // 拉黑过滤：total 不含本地拉黑过滤，按被过滤掉的条数扣减 totalCount。
                val freshComments = withSelfAuthorNames(result.comments.withoutBlockedAuthors(accountId), accountId)
                val blockedExcluded = result.comments.size - freshComments.size
                if (this.state.value.sortBy != sortBy) {
                    // 可见排序已切走：首页刷新结果写入该排序缓存，保留本次网络开销；不动当前可见状态。
                    if (refresh && page == 1) {
                        // The key uses the sort captured at entry, not the visible one, so the
                        // page lands in the cache it was fetched for.
                        sortCache[sortCacheKey(state, sortBy, snapshot)] = CommentSortSnapshot(
                            comments = freshComments.withPendingLikes(state.videoId),
                            totalCount = (result.total - blockedExcluded).coerceAtLeast(0),
                            pageIndex = 1,
                            hasMore = 1 < result.pages
                        )
                    }
                } else {
                    // 重读最新状态合并：请求在途期间的独立写入可能已落地，不拿入口快照覆盖整份列表以免回滚。
                    val current = this.state.value
                    // The current list is re-filtered too, so items by authors blocked during the
                    // request drop out.
                    val baseComments = current.comments.withoutBlockedAuthors(accountId)
                    // Keeping loaded pages only applies to an append past page 1. The fresh page
                    // goes first, then earlier items it lacks; e.g. fresh [a,b] over current
                    // [b,c,d] gives [a,b,c,d].
                    val keepLoadedPages = append && current.pageIndex > 1
                    val mergedPage = if (keepLoadedPages) {
                        val seenIds = freshComments.mapTo(hashSetOf()) { it.id }
                        freshComments + baseComments.filterNot { it.id in seenIds }
                    } else if (refresh) {
                        freshComments
                    } else {
                        (baseComments + freshComments).distinctBy { it.id }
                    }
                    // Items equal by value keep their existing instance, matched by id.
                    val reusedComments = mergedPage.withPendingLikes(state.videoId).reusingEqualItemsFrom(current.comments) { it.id }
                    // 详情评论按 id 从新列表取最新值，保留详情自身的回复。
                    val reusedDetail = current.detailComment?.let { detail ->
                        reusedComments.find { it.id == detail.id }?.let {
                            // The detail instance is kept when the merged value equals it.
                            reusingIfEqual(mergeDetailCommentFromList(detail, it), detail)
                        } ?: detail
                    }
                    // 保留已加载页时沿用当前分页，否则 hasMore 以服务端 pages 为准。
                    updateState {
                        it.copy(
                            isLoaded = true,
                            isLoading = false,
                            isLoadingMore = if (append) it.isLoadingMore else false,
                            isPullToRefresh = if (pullToRefresh) it.isPullToRefresh else false,
                            loadError = null,
                            loadMoreFailed = false,
                            pageIndex = if (keepLoadedPages) current.pageIndex else page,
                            hasMore = if (keepLoadedPages) current.hasMore else page < result.pages,
                            comments = reusedComments,
                            detailComment = reusedDetail,
                            totalCount = (result.total - blockedExcluded).coerceAtLeast(0)
                        )
                    }
                }
            }
        )
    }

    // 下拉刷新首页：与最短指示器时长并行，两者都结束后收起下拉指示器。
    private suspend fun loadFirstPageHoldingPullIndicator() {
        val initialVideoId = state.value.videoId
        // coroutineScope returns only after both the load and the minimum indicator time finish.
        coroutineScope {
            val minVisibleRefresh = async { holdPullIndicator() }
            loadComments(1, true, pullToRefresh = true)
            minVisibleRefresh.await()
        }
        // If the season changed while loading, the indicator is left to the new season's state.
        if (isStaleSeason(initialVideoId)) return
        updateState {
            it.copy(
                isPullToRefresh = false,
            )
        }
    }

    private suspend fun localizePostedComment(comment: Comment, replyToName: String = ""): Comment {
        val profile = profileRepository.userProfile.value
            ?: profileRepository.getUserProfile().getOrNull()
        val userId = (authRepository.loginState.value as? LoginState.LoggedIn)?.userId
        return comment.asLocallyPostedComment(userId ?: "", profile, replyToName)
    }

    // 取列表中的最新评论，回复数与回复列表沿用详情里的。
    private fun mergeDetailCommentFromList(detail: Comment, fromList: Comment): Comment =
        fromList.copy(replyCount = detail.replyCount, replies = detail.replies)

    private fun reconcileUnresolvedLikes(comments: List<Comment>) {
        if (unresolvedLikes.isEmpty()) return
        val snapshot = accountSessionTracker.snapshot()
        // A like is settled only while the same session is current and its comment appears in the
        // given list. Otherwise it stays pending.
        unresolvedLikes.removeAll { key ->
            accountSessionTracker.isCurrent(snapshot, authRepository.loginState.value) &&
                comments.any { it.id == key.commentId }
        }
    }

}
