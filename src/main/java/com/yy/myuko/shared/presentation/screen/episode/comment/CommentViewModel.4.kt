package com.yy.myuko.shared.presentation.screen.episode.comment

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.comment.repository.CommentRepository
import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import com.yy.myuko.shared.domain.comment.usecase.DeleteCommentUseCase
import com.yy.myuko.shared.domain.comment.usecase.EnrichPostedCommentMembershipUseCase
import com.yy.myuko.shared.domain.comment.usecase.GetCommentEnabledUseCase
import com.yy.myuko.shared.domain.comment.usecase.GetCommentRepliesUseCase
import com.yy.myuko.shared.domain.comment.usecase.GetCommentsUseCase
import com.yy.myuko.shared.domain.comment.usecase.PostCommentUseCase
import com.yy.myuko.shared.domain.comment.usecase.ReportCommentUseCase
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.profile.ProfileRepository
import com.yy.myuko.shared.presentation.common.OptimisticToggle
import com.yy.myuko.shared.presentation.common.ToggleOutcome
import com.yy.myuko.shared.presentation.common.flipAsSet
import com.yy.myuko.shared.presentation.report.AccountSessionTracker
import com.yy.myuko.shared.presentation.report.contentReportSuccessMessage
import com.yy.myuko.shared.presentation.screen.episode.season.SEASON_ISOLATION_ENABLED
import com.yy.myuko.shared.domain.report.BlockedAuthorStore
import com.yy.myuko.shared.domain.login.LoginOverlay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

// MVI ViewModel for the episode comment panel.
class CommentViewModel(private val seasonIsolation: Boolean = SEASON_ISOLATION_ENABLED) :
    AbsMviViewModel<CommentState, CommentAction, CommentEffect>(), KoinComponent {
    private val getCommentsUseCase: GetCommentsUseCase by inject()
    private val getCommentRepliesUseCase: GetCommentRepliesUseCase by inject()
    private val postCommentUseCase: PostCommentUseCase by inject()
    private val deleteCommentUseCase: DeleteCommentUseCase by inject()
    private val reportCommentUseCase: ReportCommentUseCase by inject()
    private val authRepository: AuthRepository by inject()

    private val loginOverlay: LoginOverlay by inject()

    private val blockedAuthorStore: BlockedAuthorStore by inject()

    private val profileRepository: ProfileRepository by inject()

    /** Login session captured when reports and likes start; late responses of an old session are dropped. */
    private val accountSessionTracker = AccountSessionTracker(authRepository.loginState.value)

    /** Snapshots of already loaded sort views, keyed by video, sort type and session. */
    private val sortCache = LinkedHashMap<CommentSortCacheKey, CommentSortSnapshot>()

    private val enrichPostedCommentMembershipUseCase: EnrichPostedCommentMembershipUseCase by inject()

    private val commentRepository: CommentRepository by inject()

    /**
     * Sends use flipAsSet. The second lambda reads the liked status for reconciliation and yields
     * null when that read fails. Thrown errors become GenericError.Unknown.
     */
    private val likeToggle: OptimisticToggle<CommentLikeKey, DomainError, Int> = OptimisticToggle(
        flipAsSet { key ->
            commentRepository.likeComment(key.commentId).toLikeSendResult()
        },
        { key ->
            commentRepository.getCommentLikedStatus(key.commentId).getOrNull()
        },
    ) { throwable -> GenericError.Unknown(throwable) }

    /** Pending like per comment id, holding the baseline from before the first optimistic change. */
    private val pendingLikes = mutableMapOf<String, PendingCommentLike>()

    /** Likes whose final server state could not be confirmed. */
    private val unresolvedLikes = mutableSetOf<CommentLikeKey>()

    private val initialState = CommentState()

    override fun getInitialState(): CommentState = initialState

    init {
        backgroundScope.launch {
            // collectLatest on the login state runs the logout handling for every emission,
            // clearing the report dialog and all sort caches.
            authRepository.loginState.collectLatest {
                reportCommentLogout(
                    accountSessionTracker = accountSessionTracker,
                    clearReportState = { updateState { s -> s.copy(reportComment = null) } },
                    clearSortCaches = { sortCache.clear() },
                )
            }
        }

        // Reloads the first page when the network comes back after a failed load.
        backgroundScope.launch {
            // Without a registered DownloadNetworkMonitor this coroutine ends and no automatic
            // reload happens.
            val networkMonitor = getKoin().getOrNull<DownloadNetworkMonitor>() ?: return@launch
            // wasOffline is set only by an offline emission and cleared only when a reload starts.
            // A load error while the network stayed up never triggers a reload here.
            var wasOffline = false
            combine(
                networkMonitor.isOnline,
                state.map { currentState -> currentState.commentsError != null }.distinctUntilChanged(),
            ) { online, hasError -> online to hasError }.collectLatest { (online, hasError) ->
                if (!online) {
                    wasOffline = true
                } else if (wasOffline && hasError) {
                    wasOffline = false
                    // Reloads only when online, previously offline and an error is shown.
                    // distinctUntilChanged on the error flag means repeated error states do not
                    // re-emit.
                    loadComments(pageIndex = 1, isRefresh = true)
                }
            }
        }

        actionHandler<CommentAction.Init> {
            // A season switch is judged against the video id held before this update.
            val seasonSwitch = isSeasonSwitch(state.value.videoId, it.videoId)
            // The old reply load is cancelled before the state is cleared, so its result cannot
            // land in the new season.
            if (seasonSwitch) cancelReplyLoad()
            updateState { s ->
                (if (seasonSwitch) s.clearedForSeasonSwitch() else s).copy(
                    videoId = it.videoId, episodeNum = it.episodeNum,
                    isInitialLoadInProgress = true,
                )
            }
            // Whether comments are enabled is fetched in parallel with the first page. Without the
            // use case, isCommentEnabled keeps its current value.
            getKoin().getOrNull<GetCommentEnabledUseCase>()?.let { useCase ->
                backgroundScope.launch {
                    val enabled = useCase()
                    updateState { s -> s.copy(isCommentEnabled = enabled) }
                }
            }
            loadComments(pageIndex = 1, isRefresh = true, false)
        }
        actionHandler<CommentAction.Refresh> {
            // The repository is looked up optionally here. If none is registered, the refresh goes
            // ahead without invalidation.
            getKoin().getOrNull<CommentRepository>()?.invalidateComments(state.value.videoId)
            updateState { s ->
                s.copy(isInitialLoadInProgress = true)
            }
            loadFirstPageHoldingPullIndicator()
        }
        actionHandler<CommentAction.ChangeSortBy> {
            val prev = state.value
            // Choosing the current sort again does nothing.
            if (prev.sortBy == it.sortBy) return@actionHandler
            // One account snapshot serves both storing and looking up, so the outgoing and
            // incoming views are keyed by the same session.
            val account = accountSessionTracker.snapshot()
            // Keep the outgoing sort view only once it has settled.
            if (isSortListSettled(prev)) {
                // The key includes the account, so a view cached under one session is never
                // restored under another.
                sortCache[sortCacheKey(prev, prev.sortBy, account)] =
                    prev.toSortSnapshot()
            }
            val cached = sortCache[sortCacheKey(prev, it.sortBy, account)]
            if (cached != null) {
                // Show the cached order at once, preferring the current copies of known comments.
                val currentById = prev.comments.associateBy { comment -> comment.id }
                // Comments still in the current list replace their cached copies, so newer like
                // and delete state wins over the snapshot order.
                val restored = cached.comments.map { comment -> currentById[comment.id] ?: comment }
                val visible = restored.withoutBlockedAuthors(account.accountId)
                updateState { s ->
                    s.copy(
                        comments = visible,
                        totalCount = cached.totalCount,
                        isLoaded = true,
                        isLoadingMore = false,
                        isInitialLoadInProgress = false, isSortingComments = false,
                        pageIndex = cached.pageIndex, hasMore = cached.hasMore,
                        sortBy = it.sortBy,
                        commentsError = null,
                        isLoadMoreFailed = false,
                    )
                }
                // The cached page is shown at once, and page 1 is reloaded in the background with
                // sortCacheResume set.
                loadComments(pageIndex = 1, isRefresh = true, sortCacheResume = true)
            } else {
                updateState { s ->
                    s.copy(
                        isLoadingMore = false,
                        isInitialLoadInProgress = true, isSortingComments = true, sortBy = it.sortBy,
                        isLoadMoreFailed = false,
                    )
                }
                // isSortingComments stays set until this load finishes, and LoadMore refuses to
                // run meanwhile.
                loadComments(pageIndex = 1, isRefresh = true)
            }
        }
        actionHandler<CommentAction.ChangeReplySortBy> {
            if (state.value.replySortBy == it.sortBy) return@actionHandler
            val rootId = state.value.detailComment?.id
            updateState { s ->
                s.copy(
                    replySortBy = it.sortBy,
                    detailReplyFirstPageMode = true,
                    replyPageIndex = 1,
                    isLoadingReplies = false,
                )
            }
            // Without a detail root there is nothing to reload, so any running reply load is
            // stopped.
            if (rootId.isNullOrBlank()) {
                cancelReplyLoad()
            } else {
                restartReplyLoad(rootId, 1, it.sortBy)
            }
        }
        actionHandler<CommentAction.LoadMore> {
            val current = state.value
            // Paging is refused while another load, a pull refresh or a sort change runs, or when
            // no more pages exist.
            if (current.isLoadingMore || current.isPullToRefresh || current.isSortingComments || !current.hasMore) return@actionHandler
            updateState { s ->
                s.copy(isLoadingMore = true, isLoadMoreFailed = false)
            }
            // The next page number comes from the snapshot taken before isLoadingMore was set.
            loadComments(pageIndex = current.pageIndex + 1, isRefresh = false)
        }
        actionHandler<CommentAction.ToggleLike> { action ->
            if (!requireLoggedIn()) return@actionHandler
            val current = state.value
            val commentId = action.commentId
            // Top-level comments are searched first, then the open detail comment.
            val comment = current.comments.findCommentById(commentId)
                ?: current.detailComment?.let { detail -> listOf(detail).findCommentById(commentId) }
            // Deleted comments cannot be liked.
            if (comment?.isDeleted == true) return@actionHandler
            // A comment found in neither list is treated as not liked, with vote status and like
            // count falling back to 0.
            val previous = comment?.isLiked == true
            // The like key includes the session, so taps from different logins are separate
            // toggles and separate pending entries.
            val session = accountSessionTracker.snapshot()
            val videoId = current.videoId
            // Only the first optimistic tap in a session sets the baseline. Later taps reuse it,
            // so reconciliation restores the state from before the whole burst.
            likeToggle.toggle(
                key = CommentLikeKey(session, commentId),
                previous = previous,
                onOptimistic = { target ->
                    val activePending = pendingLikes[commentId]?.takeIf { it.session == session }
                    // Repeated taps in one session keep the baseline of the first tap.
                    pendingLikes[commentId] = PendingCommentLike(
                        target,
                        session,
                        videoId,
                        activePending?.baselineVoteStatus
                            ?: comment?.voteStatus
                            ?: if (previous) 1 else 0,
                        baselineLiked = activePending?.baselineLiked ?: previous,
                        baselineCount = activePending?.baselineCount ?: (comment?.totalLikes ?: 0L),
                    )
                    applyLikeState(
                        commentId, target, if (target) 1 else 0,
                        pendingLikes.getValue(commentId)
                    )
                },
                onEffect = { outcome ->
                    val reconciling = pendingLikes[commentId]?.takeIf { it.session == session }
                    if (reconciling != null) pendingLikes.remove(commentId)
                    val reportKey = CommentLikeKey(session, commentId)
                    when (outcome) {
                        is ToggleOutcome.Unreconciled -> unresolvedLikes.add(reportKey)
                        else -> unresolvedLikes.remove(reportKey)
                    }
                    if (outcome is ToggleOutcome.RolledBack) {
                        // The rollback message is posted before the season and session checks, so
                        // it still shows after a season switch or account change, while the state
                        // update below is skipped.
                        poseEffect(CommentEffect.ShowMessage(failureToast(outcome.error.toGenericError())))
                    }
                    if (isStaleSeason(videoId)) return@toggle
                    if (!accountSessionTracker.isCurrent(session, authRepository.loginState.value)) return@toggle
                    val restored = reconciling?.baselineVoteStatus
                        ?: comment?.voteStatus
                        ?: 0
                    val settledExtra = (outcome as? ToggleOutcome.Settled)?.extra
                    val finalStatus = when {
                        // The final vote status comes from the server extra when the toggle
                        // settled with one, otherwise 1 when liked. When not liked, a baseline of
                        // 1 becomes 0 and any other baseline is kept: baseline 1 with outcome
                        // false gives 0, baseline 0 stays 0.
                        settledExtra != null -> settledExtra
                        outcome.value -> 1
                        else -> restored.takeIf { status -> status != 1 } ?: 0
                    }
                    applyLikeState(
                        commentId, outcome.value, finalStatus,
                        reconciling
                            ?: PendingCommentLike(
                                outcome.value, session, videoId, restored, previous,
                                comment?.totalLikes ?: 0L
                            ),
                    )
                }
            )
        }
        actionHandler<CommentAction.PostComment> {
            if (!requireLoggedIn()) return@actionHandler
            val current = state.value
            // When beginPostingDraft returns false, the use case is not called.
            if (!beginPostingDraft("comment")) return@actionHandler
            val received = postCommentUseCase(
                videoId = current.videoId,
                episodeNum = current.episodeNum,
                content = it.content,
            )
            // The draft is finished before the result is handled, and the success flag is passed
            // along.
            finishPostingDraft("comment", it.content, received.isRight())
            received.fold({ error ->
                poseEffect(CommentEffect.ShowMessage(failureToast(error)))
            }, { posted ->
                val enriched = enrichPostedCommentMembershipUseCase(posted)
                val localized = localizePostedComment(enriched)
                // Enrichment runs before this check. A post that returns after a season switch is
                // dropped instead of being added to the other episode's list.
                if (isStaleSeason(current.videoId)) return@fold
                // Cached sort views no longer contain the new comment.
                sortCache.clear()
                // The new comment is prepended and totalCount rises by 1 without a reload.
                updateState { s ->
                    s.copy(comments = listOf(localized) + s.comments, totalCount = s.totalCount + 1)
                }
            })
        }
        actionHandler<CommentAction.PostReply> { action ->
            if (!requireLoggedIn()) return@actionHandler
            val current = state.value
            CommentLogger.d {
                "PostReply: content=${action.content}, parentId=${action.parentId}, rootId=${action.rootId}, replyToUserId=${action.replyToUserId}, replyToCommentId=${action.replyToCommentId}, detailCommentId=${current.detailComment?.id}, replyTargetContext=${current.replyTargetContext}"
            }
            // Drafts of replies are keyed by the comment being replied to.
            val replyDraftKey = commentDraftKey(action.parentId)
            // Posting is gated per draft key, so replies to different comments are gated
            // separately.
            if (!beginPostingDraft(replyDraftKey)) return@actionHandler
            val received = postCommentUseCase(
                videoId = current.videoId,
                episodeNum = current.episodeNum,
                content = action.content,
                parentId = action.parentId,
                rootId = action.rootId,
                replyToUserId = action.replyToUserId,
                replyToCommentId = action.replyToCommentId,
            )
            finishPostingDraft(replyDraftKey, action.content, received.isRight())
            received.fold({ error ->
                CommentLogger.d { "PostReply FAILED: error=$error" }
                poseEffect(CommentEffect.ShowMessage(failureToast(error)))
            }, { posted ->
                if (isStaleSeason(current.videoId)) return@fold
                // The reply target context is updated before the posted reply is merged into the
                // thread.
                updateState { s ->
                    s.copy(
                        replyTargetContext = s.replyTargetContext?.afterReplyPosted(action.parentId),
                    )
                }
                handleReplyPosted(action.rootId, posted, action.replyToUserName)
            })
        }
        actionHandler<CommentAction.RequestDeleteComment> {
            updateState { s ->
                s.copy(confirmDeleteCommentId = it.commentId)
            }
        }
        actionHandler<CommentAction.CancelDeleteComment> {
            updateState { s ->
                s.copy(confirmDeleteCommentId = null)
            }
        }
        actionHandler<CommentAction.DeleteComment> { action ->
            updateState { s ->
                s.copy(confirmDeleteCommentId = null)
            }
            // The confirmation is cleared before the login check, so the dialog closes even when
            // the delete is refused.
            if (!requireLoggedIn()) return@actionHandler
            // A blank id is reported as a failure without calling the use case.
            if (action.commentId.isBlank()) {
                poseEffect(
                    CommentEffect.ShowMessage(
                        deleteFailureMessage(
                            null, action.commentId
                        )
                    )
                )
                return@actionHandler
            }
            // The season is captured before the call, so a switch during the request is detected
            // when the response arrives.
            val operationSeason = state.value.videoId
            deleteCommentUseCase(action.commentId).fold({ _ ->
                val current = state.value
                val target = current.comments.findCommentById(action.commentId)
                    ?: current.detailComment?.let { detail -> listOf(detail).findCommentById(action.commentId) }
                poseEffect(
                    CommentEffect.ShowMessage(
                        deleteFailureMessage(
                            target, action.commentId
                        )
                    )
                )
            }, { _ ->
                if (isStaleSeason(operationSeason)) {
                    // After a season switch the deletion is still confirmed, but the new season's
                    // state is left untouched.
                    poseEffect(CommentEffect.ShowMessage("已删除"))
                    return@fold
                }
                val deletedDetailRoot = state.value.detailComment?.id == action.commentId
                // Deleting the open detail root stops its reply load before the detail is cleared.
                if (deletedDetailRoot) {
                    cancelReplyLoad()
                }
                // Cached sort views may still hold the deleted comment.
                sortCache.clear()
                updateState { s ->
                    val removedFromTop = if (s.comments.any { c -> c.id == action.commentId }) 1 else 0
                    s.copy(
                        comments = s.comments.removeCommentById(action.commentId),
                        detailComment = s.detailComment?.let { detail ->
                            if (detail.id == action.commentId) {
                                null
                            } else {
                                // Both counts are clamped at 0, so deleting an id that is already
                                // gone never makes a count negative.
                                val removedReply =
                                    if (detail.replies.findCommentById(action.commentId) != null) 1 else 0
                                detail.copy(
                                    replyCount = (detail.replyCount - removedReply).coerceAtLeast(0),
                                    replies = detail.replies.removeCommentById(action.commentId),
                                )
                            }
                        },
                        totalCount = (s.totalCount - removedFromTop).coerceAtLeast(
                            0
                        ),
                        isLoadingReplies = if (deletedDetailRoot) false else s.isLoadingReplies,
                        replyTargetContext = s.replyTargetContext?.withoutDeletedComment(action.commentId),
                        // The draft of a reply to the deleted comment is dropped.
                        drafts = s.drafts - commentDraftKey(action.commentId),
                    )
                }
                poseEffect(CommentEffect.ShowMessage("已删除"))
            })
        }
        actionHandler<CommentAction.LoadReplies> {
            if (it.commentId.isBlank()) return@actionHandler
            // Only one reply load runs at a time. Further requests are dropped.
            if (state.value.isLoadingReplies) return@actionHandler
            // Ignore requests for a reply thread that is no longer active.
            if (state.value.activeReplyRoot != it.commentId) return@actionHandler
            CommentLogger.d { "LoadReplies: commentId=${it.commentId}, pageIndex=${it.pageIndex}, detailCommentId=${state.value.detailComment?.id}" }
            restartReplyLoad(it.commentId, it.pageIndex, state.value.replySortBy)
        }
        actionHandler<CommentAction.ShowInput> {
            if (!requireLoggedIn()) return@actionHandler
            // A blank parentId counts as no parent, so the deleted-target check is skipped.
            val rid = it.replyTarget?.parentId?.takeIf { parentId -> parentId.isNotBlank() }
            if (rid != null) {
                val current = state.value
                val target = current.comments.findCommentById(rid)
                    ?: current.detailComment?.let { detail -> listOf(detail).findCommentById(rid) }
                // Opening input for a reply to a deleted comment is ignored.
                if (target?.isDeleted == true) return@actionHandler
            }
            val prevTarget = state.value.replyTargetContext
            // The new target remembers the previous real target, so HideInput can return to it.
            val newTarget = it.replyTarget?.copy(
                previousReplyTarget = prevTarget?.getPreviousActualTarget(),
            )
            CommentLogger.d { "ShowInput: rootId=${newTarget?.rootId}, parentId=${newTarget?.parentId}, replyToUserId=${newTarget?.replyToUserId}, replyToUserName=${newTarget?.replyToUserName}, replyToCommentId=${newTarget?.replyToCommentId}" }
            updateState {
                // The counter rises on every call, so a repeated ShowInput asks for focus again
                // even when input is already shown.
                it.copy(
                    showInput = true,
                    inputFocusRequestCount = it.inputFocusRequestCount + 1,
                    replyTargetContext = newTarget,
                    replyPageIndex = 1,
                    detailReplyFirstPageMode = true,
                )
            }
            // A reply target with a root restarts that thread at page 1 with the current reply
            // sort.
            newTarget?.rootId?.takeIf(String::isNotBlank)?.let { restartReplyLoad(it, 1, state.value.replySortBy) }
        }
        actionHandler<CommentAction.HideInput> {
            updateState { s ->
                val prev = s.replyTargetContext
                s.copy(
                    showInput = false,
                    replyTargetContext = prev?.getPreviousActualTarget(),
                )
            }
        }
        actionHandler<CommentAction.DismissInputFocus> {
            updateState { s ->
                val prev = s.replyTargetContext
                s.copy(
                    showInput = false,
                    replyTargetContext = prev?.getPreviousActualTarget(),
                )
            }
        }
        actionHandler<CommentAction.ShowDetail> {
            CommentLogger.d { "ShowDetail: commentId=${it.comment.id}, userId=${it.comment.userId}, name=${it.comment.name}" }
            val comment = it.comment
            updateState { s ->
                s.copy(
                    detailComment = comment,
                    showInput = false,
                    replyTargetContext = comment.detailDefaultReplyTarget(),
                    replySortBy = CommentSortType.HOT,
                    replyPageIndex = 1,
                    detailReplyFirstPageMode = true,
                    isLoadingReplies = false,
                )
            }
            val rootId = comment.id
            // Loading goes through the LoadReplies guards, including the activeReplyRoot check.
            if (rootId.isNotBlank()) dispatchAction(CommentAction.LoadReplies(rootId))
        }
        actionHandler<CommentAction.CloseDetail> {
            cancelReplyLoad()
            updateState { s ->
                // Reply sorting goes back to its default when the detail closes.
                s.copy(
                    detailComment = null,
                    showInput = false,
                    replyTargetContext = null,
                    replySortBy = CommentSortType.HOT,
                    replyPageIndex = 1,
                    detailReplyFirstPageMode = true,
                    isLoadingReplies = false,
                )
            }
        }
        actionHandler<CommentAction.ShowReport> {
            if (!requireLoggedIn()) return@actionHandler
            updateState { s ->
                s.copy(
                    showInput = false,
                    reportComment = it.comment,
                    reportReason = null,
                    reportDescription = "",
                    reportBlockUser = false,
                )
            }
        }
        actionHandler<CommentAction.UpdateReportReason> {
            updateState { s -> s.copy(reportReason = it.reason) }
        }
        actionHandler<CommentAction.UpdateReportDescription> {
            updateState { s -> s.copy(reportDescription = it.description) }
        }
        actionHandler<CommentAction.UpdateReportBlockUser> {
            updateState { s -> s.copy(reportBlockUser = it.blockUser) }
        }
        actionHandler<CommentAction.Report> { action ->
            if (!requireLoggedIn()) return@actionHandler
            // Responses are only shown while the session that sent the report is still current.
            val sessionAtReport = accountSessionTracker.snapshot()
            // With no account id no report is sent, and the response check below could not tell
            // sessions apart.
            if (sessionAtReport.accountId.isBlank()) return@actionHandler
            val commentId = action.comment.id
            reportCommentUseCase(
                commentId,
                action.reason.reasonType,
                action.description,
                action.blockUser,
            ).fold({ error ->
                if (!accountSessionTracker.isCurrent(
                        sessionAtReport, authRepository.loginState.value
                    )
                ) return@fold
                poseEffect(CommentEffect.ShowMessage(failureToast(error, "举报失败，请重试")))
            }, { result ->
                if (!accountSessionTracker.isCurrent(
                        sessionAtReport, authRepository.loginState.value
                    )
                ) return@fold
                if (!result.isReportSucceeded) {
                    poseEffect(CommentEffect.ShowMessage("举报失败，请重试"))
                    return@fold
                }
                // The author is recorded as blocked only when blocking succeeded and an id was
                // returned.
                result.blockedUserId
                    ?.takeIf { result.isBlockSucceeded }
                    ?.let { blockedAuthorStore.record(sessionAtReport.accountId, it) }
                updateReportedComments(result, commentId)
                // The resolved effect carries the reporting account, so receivers can match it
                // against their own session.
                poseEffect(CommentEffect.ReportResolved(sessionAtReport.accountId, result))
                poseEffect(CommentEffect.ShowMessage(contentReportSuccessMessage(action.blockUser, result.isBlockSucceeded)))
            })
        }
        actionHandler<CommentAction.DismissReport> {
            updateState { s ->
                s.copy(
                    reportComment = null,
                    reportReason = null,
                    reportDescription = "",
                    reportBlockUser = false,
                )
            }
        }
        actionHandler<CommentAction.InternalRemoveCommentsByAuthor> {
            if (it.accountId.isBlank() || it.authorId.isBlank()) return@actionHandler
            // Only the view model of the blocking account applies the removal.
            val current = state.value
            // The action is ignored unless the blocking account is the user shown here.
            if (current.currentUserId != it.accountId) return@actionHandler
            blockedAuthorStore.record(it.accountId, it.authorId)
            sortCache.clear()
            updateState { s ->
                val removedComments = s.comments.removeReportedComments("", it.authorId)
                val removedDetail = s.detailComment?.let { detail ->
                    listOf(detail).removeReportedComments("", it.authorId).firstOrNull()
                }
                // Only top-level removals lower totalCount. With 20 loaded comments, 3 of them by
                // the author, totalCount drops by 3.
                val removedFromPage = s.comments.size - removedComments.size
                s.copy(
                    comments = removedComments,
                    detailComment = removedDetail,
                    totalCount = (s.totalCount - removedFromPage).coerceAtLeast(0),
                )
            }
        }
        actionHandler<CommentAction.ShowMenu> { actionHandler ->
            updateState { s ->
                val target = s.comments.findCommentById(actionHandler.commentId)
                    ?: s.detailComment?.let { detail -> listOf(detail).findCommentById(actionHandler.commentId) }
                // Deleted comments get no menu, and the state is returned unchanged.
                if (target?.isDeleted == true) return@updateState s
                s.copy(menuCommentId = actionHandler.commentId)
            }
        }
        actionHandler<CommentAction.HideMenu> {
            updateState { s -> s.copy(menuCommentId = null) }
        }
        actionHandler<CommentAction.CopyComment> {
            poseEffect(CommentEffect.CopyToClipboard(it.commentText))
        }
        actionHandler<CommentAction.UpdateDraft> {
            updateState { s -> s.copy(drafts = s.drafts.withDraftText(it.draftKey, it.text)) }
        }

    }
}
