package com.yy.myuko.shared.presentation.screen.episode.comment

import androidx.lifecycle.viewModelScope
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.comment.repository.CommentRepository
import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import com.yy.myuko.shared.domain.comment.usecase.DeleteCommentUseCase
import com.yy.myuko.shared.domain.comment.usecase.EnrichPostedCommentMembershipUseCase
import com.yy.myuko.shared.domain.comment.usecase.GetCommentRepliesUseCase
import com.yy.myuko.shared.domain.comment.usecase.GetCommentsUseCase
import com.yy.myuko.shared.domain.comment.usecase.PostCommentUseCase
import com.yy.myuko.shared.domain.comment.usecase.ReportCommentUseCase
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.domain.profile.ProfileRepository
import com.yy.myuko.shared.domain.report.BlockedAuthorStore
import com.yy.myuko.shared.presentation.common.OptimisticToggle
import com.yy.myuko.shared.presentation.report.AccountSessionTracker
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import com.yy.myuko.shared.presentation.toast.toNetworkAwareToast
import kotlinx.coroutines.Job
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

class CommentViewModel(
    private val seasonIsolation: Boolean = false,
) : AbsMviViewModel<CommentState, CommentAction, CommentEffect>(), KoinComponent {
    // Bumped on every cancel so that results of an outdated reply load are ignored.
    private var replyLoadGeneration = 0L
    private var replyLoadJob: Job? = null
    private val getCommentsUseCase by inject<GetCommentsUseCase>()
    private val getCommentRepliesUseCase by inject<GetCommentRepliesUseCase>()
    private val postCommentUseCase by inject<PostCommentUseCase>()
    private val deleteCommentUseCase by inject<DeleteCommentUseCase>()
    private val reportCommentUseCase by inject<ReportCommentUseCase>()
    private val authRepository by inject<AuthRepository>()
    private val loginOverlay by inject<LoginOverlay>()
    private val blockedAuthorStore by inject<BlockedAuthorStore>()
    private val profileRepository by inject<ProfileRepository>()
    private val accountSessionTracker: AccountSessionTracker = get()
    private val sortCache = LinkedHashMap<CommentSortCacheKey, CommentSortSnapshot>()
    private val enrichPostedCommentMembershipUseCase by inject<EnrichPostedCommentMembershipUseCase>()
    private val commentRepository by inject<CommentRepository>()
    private val likeToggle = OptimisticToggle<CommentLikeKey, DomainError, Int>(viewModelScope) { DomainError.Unknown(it) }
    private val pendingLikes = HashMap<String, PendingCommentLike>()
    private val unresolvedLikes = HashSet<CommentLikeKey>()
    override val initialState: CommentState = CommentState()

    private fun applyLikeState(commentId: String, liked: Boolean, likeStatus: Int, pending: PendingCommentLike) {
        val transform: (Comment) -> Comment = { comment ->
            comment.copy(
                likeCount = pending.likeCountFor(liked),
                likeStatus = likeStatus,
                isLiked = liked,
            )
        }
        updateState {
            copy(
                comments = updateCommentTree(comments, commentId, transform),
                detailComment = updateDetailComment(detailComment, commentId, transform),
            )
        }
    }

    private fun canApplyReplyLoad(generation: Long, rootCommentId: String, sortBy: CommentSortType): Boolean {
        val activeReplyRoot = state.value.activeReplyRoot
        // A reply load applies only if no cancel happened since it started, the sort is unchanged,
        // and no other root's thread is open.
        return replyLoadGeneration == generation && state.value.replySortBy == sortBy &&
            (activeReplyRoot == null || activeReplyRoot == rootCommentId)
    }

    private fun cancelReplyLoad() {
        // The generation is bumped before cancelling, so a load that has already resumed past its
        // last suspension still fails the generation check.
        replyLoadGeneration += 1L
        replyLoadJob?.cancel()
        replyLoadJob = null
    }

    /**
     * A null cacheIdentity counts as a season switch; a blank videoId never does.
     */
    private fun isSeasonSwitch(videoId: String, cacheIdentity: String?): Boolean =
        seasonIsolation && videoId.isNotBlank() && videoId != cacheIdentity

    /**
     * Without season isolation, results are never treated as stale.
     */
    private fun isStaleSeason(videoId: String): Boolean =
        seasonIsolation && videoId != state.value.videoId

    /**
     * A missing DownloadNetworkMonitor, or an unknown isOnline value, counts as online; only an
     * explicit false reports offline.
     */
    private fun isNetworkOnline(): Boolean =
        getKoin().scopeRegistry.rootScope.getOrNull<DownloadNetworkMonitor>()?.isOnline?.value != false

    private fun failureToast(error: GenericError, fallback: String = "操作失败，请稍后再试"): String =
        toNetworkAwareToast(error, isNetworkOnline(), fallback)

    private fun beginPostingDraft(videoId: String): Boolean {
        // A null draft means posting did not start, and the state is left unchanged.
        val starting = startPostingDraft(state.value, videoId) ?: return false
        updateState { starting }
        return true
    }

    private fun finishPostingDraft(draftId: String, actualVideoId: String, success: Boolean) {
        updateState { settlePostedDraft(this, draftId, actualVideoId, success) }
    }

    private suspend fun handleReplyPosted(rootCommentId: String, reply: Comment, videoId: String) {
        // A blank root id returns before enrichment, so no state changes.
        if (rootCommentId.isBlank()) return
        val target = rootCommentId
        val enrichedReply = enrichPostedCommentMembershipUseCase(reply)
        val postedReply = localizePostedComment(enrichedReply, videoId)
        val activeReplyRoot = state.value.activeReplyRoot
        // A reply to a root other than the open thread only bumps that root's count in the list;
        // the open thread and the detail comment are left alone.
        if (activeReplyRoot != null && activeReplyRoot != target) {
            updateState {
                copy(
                    comments = comments.map { comment ->
                        if (comment.id == target) {
                            comment.copy(replyCount = comment.replyCount + 1)
                        } else {
                            comment
                        }
                    },
                )
            }
            return
        }
        when (val replySortBy = state.value.replySortBy) {
            CommentSortType.NEW -> {
                // The posted reply goes first and distinctBy keeps the first copy, so a reply
                // already loaded is not duplicated. replyCount grows by the net change: with 3
                // replies and the new id already among them, the size stays 3 and the count is
                // unchanged.
                val applyPostedReply: (Comment) -> Comment = { root ->
                    val updatedReplies = (listOf(postedReply) + root.replies).distinctBy { it.id }
                    root.copy(
                        replyCount = root.replyCount + (updatedReplies.size - root.replies.size),
                        replies = updatedReplies,
                    )
                }
                updateState {
                    copy(
                        comments = comments.map { comment ->
                            if (comment.id == target) applyPostedReply(comment) else comment
                        },
                        detailComment = detailComment?.takeIf { it.id == target }?.let(applyPostedReply)
                            ?: detailComment,
                    )
                }
            }

            CommentSortType.HOT -> {
                // Under HOT the new reply's position is unknown locally, so paging restarts from
                // page 1.
                updateState {
                    copy(replyPage = 1, hasMoreReplies = true)
                }
                restartReplyLoad(target, 1, replySortBy)
            }
        }
    }
}
