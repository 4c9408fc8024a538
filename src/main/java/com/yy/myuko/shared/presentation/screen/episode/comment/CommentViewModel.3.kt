package com.yy.myuko.shared.presentation.screen.episode.comment

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.comment.repository.CommentLikeResult
import com.yy.myuko.shared.domain.comment.repository.CommentPage
import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.domain.report.ContentReportResult
import com.yy.myuko.shared.presentation.common.OptimisticToggle
import com.yy.myuko.shared.presentation.common.ToggleSendResult
import com.yy.myuko.shared.presentation.common.isWriteResultUncertain
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.report.AccountSessionTracker
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

class CommentViewModel : AbsMviViewModel<CommentState, CommentAction, CommentEffect>(), KoinComponent {

    internal val accountSessionTracker: AccountSessionTracker
    private var replyLoadJob: Job? = null
    private var replyLoadGeneration = 0L

    /**
     * sortBy 切换做 VM 级内存缓存。
     */
    private val sortCache: MutableMap<CommentSortCacheKey, CommentSortSnapshot>

    private val pendingLikes: MutableMap<String, PendingCommentLike>
    private val likeToggle: OptimisticToggle<CommentLikeKey, DomainError, Int>

    private fun isLikeKeyCurrent(
        snapshot: AccountSessionSnapshot,
        list: List<Comment>,
        key: CommentLikeKey,
    ): Boolean {
        // A key from a different session counts as current without consulting the list. Otherwise
        // the comment must still be present.
        if (key.session != snapshot) return true
        val comment = list.findCommentById(key.commentId) ?: return false
        return likeToggle.onServerState(key, comment.isLiked)
    }

    private fun removeCommentById(list: List<Comment>, commentId: String): List<Comment> =
        list.mapNotNull { comment ->
            when {
                comment.id == commentId -> null
                comment.replies.isNotEmpty() -> comment.copy(
                    replies = removeCommentById(comment.replies, commentId),
                )
                else -> comment
            }
        }

    private fun removeReportedComments(
        list: List<Comment>,
        targetId: String,
        blockedUserId: String?,
    ): List<Comment> = list.mapNotNull { comment ->
        when {
            // && binds tighter than ||, so a comment goes if its id matches, or if a non-null
            // blockedUserId matches its author. Removing a comment also drops its replies.
            comment.id == targetId || blockedUserId != null && comment.userId == blockedUserId -> null
            comment.replies.isNotEmpty() -> comment.copy(
                replies = removeReportedComments(comment.replies, targetId, blockedUserId),
            )
            else -> comment
        }
    }

    /** 未登录时敞开 overlay 并返回 false,交给调用方 early-return。 */
    private fun requireLoggedIn(): Boolean {
        if (authRepository.loginState.value is LoginState.LoggedIn) return true
        loginOverlay.show(LoginEvent.Generic("登录一下就能用啦～"))
        return false
    }

    private fun restartReplyLoad(rootId: String, pageIndex: Int, sortBy: CommentSortType) {
        // The generation is bumped before the old job is cancelled, so the cancelled job's finally
        // block sees a stale generation and leaves repliesLoading alone.
        val generation = ++replyLoadGeneration
        val requestSession = accountSessionTracker.snapshot()
        replyLoadJob?.cancel()
        updateState { copy(repliesLoading = true) }
        // The job is created lazily and started only after it is assigned to replyLoadJob, so its
        // finally block can always compare against its own Job. An eager start could finish before
        // the assignment.
        replyLoadJob = backgroundScope.launch(start = CoroutineStart.LAZY) {
            try {
                getCommentRepliesUseCase(
                    rootId = rootId,
                    pageNum = pageIndex,
                    sortBy = sortBy,
                ).fold(
                    ifLeft = {
                        if (
                            accountSessionTracker.isCurrent(
                                requestSession,
                                authRepository.loginState.value,
                            ) &&
                            shouldSurfaceReplyLoadError(generation, rootId, sortBy)
                        ) {
                            tryPoseEffect(CommentEffect.ShowMessage("加载回复失败"))
                        }
                    },
                    ifRight = { page ->
                        if (
                            !accountSessionTracker.isCurrent(
                                requestSession,
                                authRepository.loginState.value,
                            )
                        ) return@fold
                        updateState {
                            // This is rechecked when the update applies, because the active root
                            // or sort may have changed while the request ran.
                            if (!canApplyReplyLoad(generation, rootId, sortBy)) return@updateState this
                            val isAppend = pageIndex > 1
                            val originalReplies = page.comments
                            val visibleReplies = withSelfAuthorNames(
                                withoutBlockedAuthors(originalReplies, currentUserId),
                                currentUserId,
                            )
                            // Example: a page of 10 replies with 2 from blocked authors and a
                            // total of 25 gives a replyCount of 23. Only this page's filtered
                            // count is subtracted, and the result never goes below 0.
                            val filteredReplyCount = originalReplies.size - visibleReplies.size
                            fun CommentPage.filteredTotal(): Int =
                                (total - filteredReplyCount).coerceAtLeast(0)
                            fun Comment.applyReplyPage(): Comment =
                                if (id != rootId) this else {
                                    val merged = when {
                                        // When appending, a reply already shown keeps its earlier
                                        // copy, because distinctBy keeps the first entry for each
                                        // id.
                                        isAppend -> (replies + visibleReplies).distinctBy { it.id }
                                        else -> visibleReplies
                                    }
                                    copy(
                                        replyCount = page.filteredTotal(),
                                        replies = merged,
                                    )
                                }
                            // Pending likes are reapplied so optimistic like state survives a
                            // reply reload.
                            copy(
                                comments = withPendingLikes(comments.map { it.applyReplyPage() }, videoId),
                                currentPage = if (isAppend) pageIndex else 1,
                                hasNextPage = pageIndex < page.pages,
                                detailComment = detailComment?.applyReplyPage()?.let {
                                    withPendingLikes(listOf(it), videoId).single()
                                },
                            )
                        }
                    }
                )
            } finally {
                // Only the newest job clears the loading flag and the job field. A superseded job
                // exits without touching either.
                if (
                    replyLoadGeneration == generation &&
                    replyLoadJob === coroutineContext[Job]
                ) {
                    updateState { copy(repliesLoading = false) }
                    replyLoadJob = null
                }
            }
        }
        replyLoadJob?.start()
    }

    private fun shouldSurfaceReplyLoadError(
        generation: Long,
        rootId: String,
        sortBy: CommentSortType,
    ): Boolean =
        replyLoadGeneration == generation &&
            state.value.replySortBy == sortBy &&
            state.value.activeReplyRoot == rootId

    private fun Either<DomainError, CommentLikeResult>.toLikeSendResult(): ToggleSendResult<DomainError, Int> =
        fold(
            ifLeft = { error ->
                val failedOffline = error is DomainError.Network.Http && !isNetworkOnline()
                when {
                    // An HTTP error raised while offline counts as a definite failure even when
                    // the write result would otherwise be uncertain.
                    error.isWriteResultUncertain() && !failedOffline -> ToggleSendResult.Uncertain(error)
                    else -> ToggleSendResult.Failed(error)
                }
            },
            ifRight = { result ->
                ToggleSendResult.Success(
                    uiToggled = result.voteStatus == 1,
                    serverState = result.voteStatus,
                )
            },
        )

    private fun updateCommentTree(
        list: List<Comment>,
        targetId: String,
        transform: (Comment) -> Comment,
    ): List<Comment> =
        list.map { comment ->
            when {
                comment.id == targetId -> transform(comment)
                comment.replies.isNotEmpty() -> comment.copy(
                    replies = updateCommentTree(comment.replies, targetId, transform),
                )
                else -> comment
            }
        }

    private fun updateDetailComment(
        comment: Comment?,
        targetId: String,
        transform: (Comment) -> Comment,
    ): Comment? = comment?.let { updateCommentTree(listOf(it), targetId, transform).first() }

    private fun updateReportedComments(
        result: ContentReportResult,
        fallbackCommentId: String,
    ) {
        // A blank target id falls back to the id the caller reported.
        val targetId = result.targetId.ifBlank { fallbackCommentId }
        // The author's comments are removed only when the block succeeded.
        val blockedUserId = result.blockedUserId.takeIf { result.isBlockSucceeded }

        // Full-comment mutations make every cached sort snapshot stale.
        sortCache.clear()
        updateState {
            val visibleComments = removeReportedComments(comments, targetId, blockedUserId)
            val visibleDetail = detailComment?.let { detail ->
                removeReportedComments(listOf(detail), targetId, blockedUserId).firstOrNull()
            }
            // Only top-level removals reduce totalCount. Example: removing 3 of 40 top-level
            // comments leaves 37, and the count never goes below 0.
            val removedTopLevelCount = comments.size - visibleComments.size
            copy(
                comments = visibleComments,
                totalCount = (totalCount - removedTopLevelCount).coerceAtLeast(0),
                isReporting = false,
                detailComment = visibleDetail,
                replyRootComment = null,
                replyDraft = null,
                activeReplyRoot = "",
                isReplyComposerOpen = false,
            )
        }
    }

    private fun withPendingLikes(comments: List<Comment>, videoId: String): List<Comment> {
        var result = comments
        // This runs before the empty check, so reconciliation happens even when no like is
        // pending.
        reconcileUnresolvedLikes(result)
        if (pendingLikes.isEmpty()) return result
        val session = accountSessionTracker.snapshot()
        // A pending like applies only to the same session and video, and only while its comment is
        // in the list.
        pendingLikes.forEach { (commentId, pending) ->
            if (
                pending.session == session &&
                pending.videoId == videoId &&
                result.findCommentById(commentId) != null
            ) {
                // The pending entry is refreshed with the latest server values before the
                // optimistic state is drawn over them.
                result = updateCommentTree(result, commentId) { comment ->
                    pending
                        .copy(
                            serverLiked = comment.isLiked,
                            serverVoteStatus = comment.voteStatus,
                            serverLikeCount = comment.totalLikes,
                        )
                        .also { pendingLikes[commentId] = it }
                        .let { unresolved ->
                            comment.copy(
                                totalLikes = unresolved.likeCountFor(pending.liked),
                                voteStatus = when {
                                    // Unliking turns a server status of 1 into 0 and keeps any
                                    // other status as it is.
                                    pending.liked -> 1
                                    else -> comment.voteStatus.takeIf { it != 1 } ?: 0
                                },
                                isLiked = pending.liked,
                            )
                        }
                }
            }
        }
        return result
    }

    private fun withSelfAuthorNames(list: List<Comment>, currentUserId: String): List<Comment> {
        if (currentUserId.isBlank()) return list
        // A cached profile is used when its id is blank or matches the current user.
        val ownName = profileRepository.cachedProfileOf(currentUserId)
            ?.takeIf { it.id.isBlank() || it.id == currentUserId }
            ?.name
            .orEmpty()
        if (ownName.isBlank()) return list
        return list.map { it.withSelfAuthorName(currentUserId, ownName) }
    }

    internal fun withoutBlockedAuthors(list: List<Comment>, currentUserId: String): List<Comment> {
        var visibleComments = list
        blockedAuthorStore
            .snapshot(currentUserId)
            .forEach { blockedUserId ->
                visibleComments = removeReportedComments(
                    visibleComments,
                    targetId = "",
                    blockedUserId = blockedUserId,
                )
            }
        return visibleComments
    }
}
