/*
 * Drives the episode comment panel: each action handler reads the current state, calls a comment
 * use case or repository, then writes a new immutable state or posts a one-shot effect. Top-level
 * pages load through loadComments, and reply threads load through restartReplyLoad, which guards
 * late results with a generation counter and a single tracked job. Likes go through an optimistic
 * toggle whose pending baselines withPendingLikes re-applies to every freshly loaded list, so a
 * reload does not undo a tap still in flight. Session snapshots, the stale-season check and the
 * sort cache decide whether a late response may still change the state.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.friendlyLoadErrorMessage
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.comment.repository.CommentLikeResult
import com.yy.myuko.shared.domain.comment.repository.CommentPage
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
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.domain.profile.ProfileRepository
import com.yy.myuko.shared.domain.report.BlockedAuthorStore
import com.yy.myuko.shared.domain.report.ContentReportResult
import com.yy.myuko.shared.presentation.common.OptimisticToggle
import com.yy.myuko.shared.presentation.common.ToggleOutcome
import com.yy.myuko.shared.presentation.common.ToggleSendResult
import com.yy.myuko.shared.presentation.common.flipAsSet
import com.yy.myuko.shared.presentation.common.isWriteResultUncertain
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.report.AccountSessionTracker
import com.yy.myuko.shared.presentation.report.contentReportSuccessMessage
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import com.yy.myuko.shared.presentation.screen.episode.season.SEASON_ISOLATION_ENABLED
import com.yy.myuko.shared.presentation.toast.toNetworkAwareToast
import com.yy.myuko.shared.presentation.util.reusingEqualItemsFrom
import com.yy.myuko.shared.presentation.util.reusingIfEqual
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

// MVI ViewModel for the episode comment panel.
class CommentViewModel(private val seasonIsolation: Boolean = SEASON_ISOLATION_ENABLED) :
    AbsMviViewModel<CommentState, CommentAction, CommentEffect>(), KoinComponent {
    /**
     * Koin's inject() delegates resolve lazily, so each use case is looked up on first access. A
     * missing binding therefore fails only when that handler first runs.
     */
    private val getCommentsUseCase: GetCommentsUseCase by inject()
    private val getCommentRepliesUseCase: GetCommentRepliesUseCase by inject()
    private val postCommentUseCase: PostCommentUseCase by inject()
    private val deleteCommentUseCase: DeleteCommentUseCase by inject()
    private val reportCommentUseCase: ReportCommentUseCase by inject()
    /**
     * Unlike most injected fields, this one is read during construction by accountSessionTracker
     * and by the init block, so it is resolved as soon as the view model is built.
     */
    private val authRepository: AuthRepository by inject()

    /**
     * Shown by requireLoggedIn whenever a guarded action arrives while logged out.
     */
    private val loginOverlay: LoginOverlay by inject()

    /**
     * Holds blocked author ids per account. Entries are recorded after a successful block and read
     * by withoutBlockedAuthors, which filters every loaded list and every restored sort view.
     */
    private val blockedAuthorStore: BlockedAuthorStore by inject()

    /**
     * Supplies the current profile for localizing posted comments and the cached own name that
     * withSelfAuthorNames writes onto the user's comments.
     */
    private val profileRepository: ProfileRepository by inject()

    /** Login session captured when reports and likes start; late responses of an old session are dropped. */
    internal val accountSessionTracker = AccountSessionTracker(authRepository.loginState.value)

    /** Snapshots of already loaded sort views, keyed by video, sort type and session. */
    private val sortCache = LinkedHashMap<CommentSortCacheKey, CommentSortSnapshot>()

    /**
     * Applied to every posted comment and reply before it is localized and inserted into the
     * state.
     */
    private val enrichPostedCommentMembershipUseCase: EnrichPostedCommentMembershipUseCase by inject()

    /**
     * Used here only by likeToggle, for sending the like and for querying the liked status.
     */
    private val commentRepository: CommentRepository by inject()

    /**
     * The first lambda sends the like through flipAsSet and maps the reply with toLikeSendResult.
     * The second queries the server's liked status for a key and yields null when that query
     * fails. The trailing lambda wraps a thrown exception as DomainError.Unknown. The Int type
     * parameter carries the server vote status.
     */
    private val likeToggle: OptimisticToggle<CommentLikeKey, DomainError, Int> = OptimisticToggle(
        flipAsSet { key ->
            commentRepository.likeComment(key.commentId).toLikeSendResult()
        },
        { key ->
            commentRepository.getCommentLikedStatus(key.commentId).getOrNull()
        },
    ) { throwable -> DomainError.Unknown(throwable) }

    /** Pending like per comment id, holding the baseline from before the first optimistic change. */
    private val pendingLikes = mutableMapOf<String, PendingCommentLike>()

    // Bumped on every cancel so that results of an outdated reply load are ignored.
    private var replyLoadGeneration = 0L
    /**
     * The only reply load allowed in flight. restartReplyLoad replaces it, and the job's finally
     * block clears it only while it is still this same job.
     */
    private var replyLoadJob: Job? = null

    /** Likes whose final server state could not be confirmed. */
    private val unresolvedLikes = mutableSetOf<CommentLikeKey>()

    /**
     * Every handler starts from this default. Init fills in videoId and episodeNum before the
     * first load.
     */
    override val initialState: CommentState = CommentState()

    /**
     * The collectors and action handlers registered here stay active for the view model's
     * lifetime. Handlers call suspending use cases directly, so their effects land after the
     * network replies.
     */
    init {
        // collectLatest cancels the previous handling when a new login state arrives, so only the
        // newest session's handling runs to completion.
        backgroundScope.launch {
            authRepository.loginState.collectLatest {
                // Closes any open report dialog and empties the sort cache before
                // handleLoginStateChange runs, so views cached under the old session are never
                // restored for the new one.
                reportCommentLogout(
                    accountSessionTracker = accountSessionTracker,
                    clearReportState = { updateState { s -> s.copy(reportTargetComment = null) } },
                    clearSortCaches = { sortCache.clear() },
                )
                handleLoginStateChange(it)
            }
        }

        // Reloads the first page when the network comes back after a failed load.
        backgroundScope.launch {
            // Without a bound network monitor, this watcher returns at once and no automatic
            // reload ever happens.
            val networkMonitor = getKoin().getOrNull<DownloadNetworkMonitor>() ?: return@launch
            // Local to the collector, so only an offline period observed since this watcher
            // started counts. It is reset only when a reload actually fires.
            var wasOffline = false
            // distinctUntilChanged on the error flag keeps unrelated state changes from
            // re-triggering the block. For example: offline, then online while loadError is set,
            // reloads once; online while no error is set does nothing and leaves wasOffline true.
            combine(
                networkMonitor.isOnline,
                state.map { currentState -> currentState.loadError != null }.distinctUntilChanged(),
            ) { online, hasError -> online to hasError }.collectLatest { (online, hasError) ->
                if (!online) {
                    wasOffline = true
                } else if (wasOffline && hasError) {
                    wasOffline = false
                    // Uses the default showErrorToast, so a repeated failure here can toast unless
                    // the list is empty.
                    loadComments(pageIndex = 1, isRefresh = true)
                }
            }
        }

        // Init can arrive again for another video. The season handling below decides whether the
        // panel is cleared or kept.
        onAction<CommentAction.Init> {
            // True only with isolation on and a non-blank current videoId different from the
            // requested one. For example, current "" to "A" is not a switch, but "A" to "B" is.
            val seasonSwitch = isSeasonSwitch(state.value.videoId, it.videoId)
            // Cancelling before the state is cleared means a reply page of the old thread cannot
            // be written into the new season's state.
            if (seasonSwitch) cancelReplyLoad()
            updateState { s ->
                (if (seasonSwitch) s.clearedForSeasonSwitch() else s).copy(
                    videoId = it.videoId, episodeNum = it.episodeNum,
                    isInitialLoadInProgress = true,
                )
            }
            // Whether comments are enabled is fetched in parallel with the first page. Without the
            // use case, commentEnabled keeps its current value.
            getKoin().getOrNull<GetCommentEnabledUseCase>()?.let { useCase ->
                backgroundScope.launch {
                    // The result is written whenever it arrives, independent of the first page
                    // load's outcome.
                    val enabled = useCase()
                    updateState { s -> s.copy(commentEnabled = enabled) }
                }
            }
            // The positional false is showErrorToast. A failed first load after Init shows the
            // error page without also posting a toast.
            loadComments(pageIndex = 1, isRefresh = true, false)
        }
        // Pull-to-refresh drops the repository's cached comments for the video first, so the first
        // page comes from the server.
        onAction<CommentAction.Refresh> {
            // Skipped silently when no CommentRepository is bound. The load below still runs.
            getKoin().getOrNull<CommentRepository>()?.invalidateComments(state.value.videoId)
            updateState { s ->
                s.copy(isPullToRefresh = true)
            }
            // Suspends until both the load and the minimum indicator time have finished, then
            // lowers the indicator.
            loadFirstPageHoldingPullIndicator()
        }
        // Switching sort saves the outgoing view and either restores a cached view at once or
        // shows a sorting spinner while page one loads.
        onAction<CommentAction.ChangeSortBy> {
            val prev = state.value
            // Selecting the active sort again is a no-op, so neither the cache nor the list is
            // touched.
            if (prev.sortBy == it.sortBy) return@onAction
            // The session is part of every cache key, so a view cached under another login is
            // never found.
            val account = accountSessionTracker.snapshot()
            // Keep the outgoing sort view only once it has settled.
            if (isSortListSettled(prev)) {
                // A view still loading or showing an error is not stored, so a later restore never
                // brings back a half-built list.
                sortCache[sortCacheKey(prev, prev.sortBy, account)] =
                    prev.toSortSnapshot()
            }
            // Looked up with the same video, episode and session as the current view, differing
            // only in the sort type.
            val cached = sortCache[sortCacheKey(prev, it.sortBy, account)]
            if (cached != null) {
                // Show the cached order at once, preferring the current copies of known comments.
                val currentById = prev.comments.associateBy { comment -> comment.id }
                // Comments still on screen keep their current copies, so likes or replies changed
                // since caching are not rolled back. Comments that are no longer shown come from
                // the cache.
                val restored = cached.comments.map { comment -> currentById[comment.id] ?: comment }
                // Blocked authors are filtered again on restore, because the cached comments
                // predate any block recorded since.
                val visible = restored.withoutBlockedAuthors(account.accountId)
                // The restored page count and hasMore let LoadMore continue from where that sort
                // view stopped.
                updateState { s ->
                    s.copy(
                        comments = visible,
                        totalCount = cached.totalCount,
                        isLoaded = true,
                        isLoadingMore = false,
                        isInitialLoadInProgress = false, isSortingComments = false,
                        pageIndex = cached.pageIndex, hasMore = cached.hasMore,
                        sortBy = it.sortBy,
                        loadError = null,
                        loadMoreFailed = false,
                    )
                }
                // A quiet refresh behind the restored view: with sortCacheResume, load errors are
                // not shown, and with more than one page cached, fresh page-one items are merged
                // in front of the pages already shown.
                loadComments(pageIndex = 1, isRefresh = true, sortCacheResume = true)
            } else {
                // With nothing cached, the sorting spinner shows and page one is loaded from
                // scratch. Any running load-more is marked finished so the new sort is not
                // blocked.
                updateState { s ->
                    s.copy(
                        isLoadingMore = false,
                        isInitialLoadInProgress = true, isSortingComments = true, sortBy = it.sortBy,
                        loadMoreFailed = false,
                    )
                }
                // The list is replaced only when this load succeeds and the sort is still the
                // requested one.
                loadComments(pageIndex = 1, isRefresh = true)
            }
        }
        // Changing the reply sort resets the thread to its first page and reloads it when a detail
        // comment is open.
        onAction<CommentAction.ChangeReplySortBy> {
            if (state.value.replySortBy == it.sortBy) return@onAction
            // Read before the update below, which does not change detailComment.
            val rootId = state.value.detailComment?.id
            updateState { s ->
                s.copy(
                    replySortBy = it.sortBy,
                    detailReplyFirstPageMode = true,
                    replyPageIndex = 1,
                    isLoadingReplies = false,
                )
            }
            // With no open detail, only the pending load is cancelled, and the new sort is used
            // the next time a thread opens.
            if (rootId.isNullOrBlank()) {
                cancelReplyLoad()
            } else {
                // Starts page one of the same thread under the new sort. restartReplyLoad raises
                // isLoadingReplies again.
                restartReplyLoad(rootId, 1, it.sortBy)
            }
        }
        // Loads the next top-level page unless another load is already running.
        onAction<CommentAction.LoadMore> {
            val current = state.value
            // A refresh, a sort change or a running load-more would race with this page, and
            // without hasMore there is nothing left to fetch.
            if (current.isLoadingMore || current.isPullToRefresh || current.isSortingComments || !current.hasMore) return@onAction
            // Set before the suspending load, so a LoadMore handled meanwhile sees the flag and
            // returns at the guard above.
            updateState { s ->
                s.copy(isLoadingMore = true, loadMoreFailed = false)
            }
            // On success the page is appended with duplicates by id dropped. On failure
            // loadMoreFailed is set, without a toast.
            loadComments(pageIndex = current.pageIndex + 1, isRefresh = false)
        }
        // A like can target a top-level comment, a nested reply or the open detail comment. The
        // toggle tracks each comment per session.
        onAction<CommentAction.ToggleLike> { action ->
            if (!requireLoggedIn()) return@onAction
            val current = state.value
            val commentId = action.commentId
            // Searched first in the loaded list tree, then in the open detail comment and its
            // replies.
            val comment = current.comments.findCommentById(commentId)
                ?: current.detailComment?.let { detail -> listOf(detail).findCommentById(commentId) }
            // Deleted comments cannot be liked.
            if (comment?.isDeleted == true) return@onAction
            // An unknown comment counts as not liked, so the toggle's target becomes liked.
            val previous = comment?.isLiked == true
            // The key combines session and comment id, so the same comment liked under two logins
            // is tracked separately.
            val session = accountSessionTracker.snapshot()
            val videoId = current.videoId
            // onOptimistic stores a pending baseline and shows the target at once. onEffect
            // reconciles that view with the final outcome. For example, an unliked comment with 10
            // likes and status 0 is saved as the baseline (0, false, 10), and the comment shows
            // liked with status 1.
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
                        // Placed before the season and session checks, so a rolled-back like still
                        // reports its failure after the user has left the season or switched
                        // accounts.
                        poseEffect(CommentEffect.ShowMessage(failureToast(outcome.error.toGenericError())))
                    }
                    if (isStaleSeason(videoId)) return@toggle
                    if (!accountSessionTracker.isCurrent(session, authRepository.loginState.value)) return@toggle
                    val restored = reconciling?.baselineVoteStatus
                        ?: comment?.voteStatus
                        ?: 0
                    val settledExtra = (outcome as? ToggleOutcome.Settled)?.extra
                    val finalStatus = when {
                        // When the toggle settles with an extra value, that value becomes the vote
                        // status directly.
                        settledExtra != null -> settledExtra
                        // A confirmed like shows status 1. Otherwise the baseline status is
                        // restored, except a baseline of 1, which becomes 0. For example, baseline
                        // 1 unliked gives 0, and baseline 0 stays 0.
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
        // Posts a top-level comment and inserts it at the head of the list.
        onAction<CommentAction.PostComment> {
            if (!requireLoggedIn()) return@onAction
            val current = state.value
            // Returns false when startPostingDraft yields no new state. The action is then dropped
            // without calling the server.
            if (!beginPostingDraft("comment")) return@onAction
            val received = postCommentUseCase(
                videoId = current.videoId,
                episodeNum = current.episodeNum,
                content = it.content,
            )
            // Runs before the result is inspected, so the draft leaves its posting state on both
            // success and failure. The success flag is passed along to settlePostedDraft.
            finishPostingDraft("comment", it.content, received.isRight())
            received.fold({ error ->
                poseEffect(CommentEffect.ShowMessage(failureToast(error)))
            }, { posted ->
                val enriched = enrichPostedCommentMembershipUseCase(posted)
                val localized = localizePostedComment(enriched)
                // The season may have changed while the post was in flight. In that case the
                // comment is not inserted into the new season's list.
                if (isStaleSeason(current.videoId)) return@fold
                // Cached sort views no longer contain the new comment.
                sortCache.clear()
                // The new comment is placed first and the total grows by one, whatever the current
                // sort.
                updateState { s ->
                    s.copy(comments = listOf(localized) + s.comments, totalCount = s.totalCount + 1)
                }
                // Posted only after the list already contains the new comment.
                poseEffect(CommentEffect.CommentPosted)
            })
        }
        // Posts a reply. Placement in the open thread is left to handleReplyPosted, which depends
        // on the reply sort.
        onAction<CommentAction.PostReply> { action ->
            if (!requireLoggedIn()) return@onAction
            val current = state.value
            // Debug log of the full reply target, including the reply text.
            CommentLogger.d {
                "PostReply: content=${action.content}, parentId=${action.parentId}, rootId=${action.rootId}, replyToUserId=${action.replyToUserId}, replyToCommentId=${action.replyToCommentId}, detailCommentId=${current.detailComment?.id}, replyTargetContext=${current.replyTargetContext}"
            }
            // Drafts of replies are keyed by the comment being replied to.
            val replyDraftKey = commentDraftKey(action.parentId)
            // Each parent comment has its own draft key, so a reply in flight does not block a
            // reply to another comment.
            if (!beginPostingDraft(replyDraftKey)) return@onAction
            val received = postCommentUseCase(
                videoId = current.videoId,
                episodeNum = current.episodeNum,
                content = action.content,
                parentId = action.parentId,
                rootId = action.rootId,
                replyToUserId = action.replyToUserId,
                replyToCommentId = action.replyToCommentId,
            )
            // Settles the draft for this parent before the result is handled, mirroring
            // PostComment.
            finishPostingDraft(replyDraftKey, action.content, received.isRight())
            received.fold({ error ->
                CommentLogger.d { "PostReply FAILED: error=$error" }
                poseEffect(CommentEffect.ShowMessage(failureToast(error)))
            }, { posted ->
                if (isStaleSeason(current.videoId)) return@fold
                // A temporary target for this parent falls back to the target it replaced. Any
                // other target stays.
                updateState { s ->
                    s.copy(
                        replyTargetContext = s.replyTargetContext?.afterReplyPosted(action.parentId),
                    )
                }
                // The reply's root, not its direct parent, decides which thread is updated.
                handleReplyPosted(action.rootId, posted, action.replyToUserName)
            })
        }
        // Only records which comment waits for confirmation. Deletion happens on DeleteComment.
        onAction<CommentAction.RequestDeleteComment> {
            updateState { s ->
                s.copy(pendingDeleteCommentId = it.commentId)
            }
        }
        // Dismissing the confirmation clears the pending id.
        onAction<CommentAction.CancelDeleteComment> {
            updateState { s ->
                s.copy(pendingDeleteCommentId = null)
            }
        }
        // Deletes a comment wherever it appears: in the top-level list, in nested replies, or as
        // the open detail.
        onAction<CommentAction.DeleteComment> { action ->
            updateState { s ->
                s.copy(pendingDeleteCommentId = null)
            }
            // The confirmation is closed before this check, so it disappears even when the user is
            // logged out.
            if (!requireLoggedIn()) return@onAction
            // A blank id never reaches the server. The failure message is built without a target
            // comment.
            if (action.commentId.isBlank()) {
                poseEffect(
                    CommentEffect.ShowMessage(
                        deleteFailureMessage(
                            null, action.commentId
                        )
                    )
                )
                return@onAction
            }
            // Captured before the suspending delete, so the stale-season check compares against
            // the season the delete was issued in.
            val operationSeason = state.value.videoId
            // On failure, the comment is looked up after the call, from the state as it stands
            // then, to build the failure message.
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
                    // Another season is now shown, so its lists are left untouched and only the
                    // confirmation is posted.
                    poseEffect(CommentEffect.ShowMessage("已删除"))
                    return@fold
                }
                // Computed before the state update clears detailComment.
                val deletedDetailRoot = state.value.detailComment?.id == action.commentId
                // Deleting the open thread's root stops its reply load. The update below resets
                // isLoadingReplies, because a cancelled job's finally block no longer does.
                if (deletedDetailRoot) {
                    cancelReplyLoad()
                }
                // Cached sort views may still contain the deleted comment.
                sortCache.clear()
                updateState { s ->
                    val removedFromTop = if (s.comments.any { c -> c.id == action.commentId }) 1 else 0
                    // removeCommentById drops the id at any depth of the list tree.
                    s.copy(
                        comments = s.comments.removeCommentById(action.commentId),
                        detailComment = s.detailComment?.let { detail ->
                            if (detail.id == action.commentId) {
                                // Deleting the root closes the detail entirely.
                                null
                            } else {
                                // A deleted reply inside the open thread lowers the detail's
                                // replyCount by one, never below zero.
                                val removedReply =
                                    if (detail.replies.findCommentById(action.commentId) != null) 1 else 0
                                // Only the detail copy is adjusted here. The list comments keep
                                // their own replyCount.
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
                // Posted after the state no longer shows the comment.
                poseEffect(CommentEffect.ShowMessage("已删除"))
            })
        }
        // Loads a page of replies for the active thread.
        onAction<CommentAction.LoadReplies> {
            // A blank id names no thread, so nothing is requested.
            if (it.commentId.isBlank()) return@onAction
            // Only one reply load runs at a time. ShowDetail resets isLoadingReplies first, so
            // opening a thread is not blocked by an earlier load.
            if (state.value.isLoadingReplies) return@onAction
            // Ignore requests for a reply thread that is no longer active.
            if (state.value.activeReplyRoot != it.commentId) return@onAction
            // Debug log of the requested thread and page.
            CommentLogger.d { "LoadReplies: commentId=${it.commentId}, pageIndex=${it.pageIndex}, detailCommentId=${state.value.detailComment?.id}" }
            // The current reply sort is read at dispatch time.
            restartReplyLoad(it.commentId, it.pageIndex, state.value.replySortBy)
        }
        // Opens the input, optionally aimed at a specific comment, and chains it to the previous
        // target.
        onAction<CommentAction.ShowInput> {
            // Logged-out users get the login overlay, and the input stays closed.
            if (!requireLoggedIn()) return@onAction
            // A blank parent counts as no parent, so the deleted-comment check is skipped.
            val rid = it.replyTarget?.parentId?.takeIf { parentId -> parentId.isNotBlank() }
            // Only checked when a parent is given.
            if (rid != null) {
                val current = state.value
                val target = current.comments.findCommentById(rid)
                    ?: current.detailComment?.let { detail -> listOf(detail).findCommentById(rid) }
                // The input is not opened for replying to a deleted comment.
                if (target?.isDeleted == true) return@onAction
            }
            // The previous target is remembered so that closing the input or finishing a temporary
            // reply returns to it.
            val prevTarget = state.value.replyTargetContext
            // For example, with the detail's default target T0 in place, a reply to reply T1
            // records T0 as previous. A later target T2 also records T0, because T1 was temporary.
            val newTarget = it.replyTarget?.copy(
                previousTarget = prevTarget?.getPreviousActualTarget(),
            )
            // Debug log of the new reply target.
            CommentLogger.d { "ShowInput: rootId=${newTarget?.rootId}, parentId=${newTarget?.parentId}, replyToUserId=${newTarget?.replyToUserId}, replyToUserName=${newTarget?.replyToUserName}, replyToCommentId=${newTarget?.replyToCommentId}" }
            // Shadowed it here is the state, not the action.
            updateState {
                // The counter grows on every request, so the UI sees a new value and focuses the
                // input again, even when the input is already visible.
                it.copy(
                    isInputVisible = true,
                    inputFocusRequestCount = it.inputFocusRequestCount + 1,
                    replyTargetContext = newTarget,
                    replyPageIndex = 1,
                    detailReplyFirstPageMode = true,
                )
            }
            // A target with a root restarts that thread at page one under the current reply sort.
            newTarget?.rootId?.takeIf(String::isNotBlank)?.let { restartReplyLoad(it, 1, state.value.replySortBy) }
        }
        // Closes the input. A temporary target falls back to the target it replaced.
        onAction<CommentAction.HideInput> {
            updateState { s ->
                val prev = s.replyTargetContext
                s.copy(
                    isInputVisible = false,
                    replyTargetContext = prev?.getPreviousActualTarget(),
                )
            }
        }
        // Same state change as HideInput, reached when the input loses focus.
        onAction<CommentAction.DismissInputFocus> {
            updateState { s ->
                val prev = s.replyTargetContext
                s.copy(
                    isInputVisible = false,
                    replyTargetContext = prev?.getPreviousActualTarget(),
                )
            }
        }
        // Opens a comment's reply thread with fresh reply settings.
        onAction<CommentAction.ShowDetail> {
            // Debug log of the opened comment.
            CommentLogger.d { "ShowDetail: commentId=${it.comment.id}, userId=${it.comment.userId}, name=${it.comment.name}" }
            // The passed comment is shown as is until the reply load merges its replies.
            val comment = it.comment
            // Every open starts at the hot sort, on page one. The default target replies to the
            // root itself.
            updateState { s ->
                s.copy(
                    detailComment = comment,
                    isInputVisible = false,
                    replyTargetContext = comment.detailDefaultReplyTarget(),
                    replySortBy = CommentSortType.HOT,
                    replyPageIndex = 1,
                    detailReplyFirstPageMode = true,
                    isLoadingReplies = false,
                )
            }
            // The opened comment's id is the thread root.
            val rootId = comment.id
            // Dispatched after detailComment is set and isLoadingReplies is cleared, so the
            // LoadReplies guards see the new thread.
            if (rootId.isNotBlank()) dispatchAction(CommentAction.LoadReplies(rootId))
        }
        // Closes the thread and resets the reply settings.
        onAction<CommentAction.CloseDetail> {
            // Bumps the generation first, so a late page of this thread cannot be written after
            // the detail is gone.
            cancelReplyLoad()
            // isLoadingReplies is reset here because the cancelled job's finally block skips it.
            updateState { s ->
                // Reply sorting goes back to its default when the detail closes.
                s.copy(
                    detailComment = null,
                    isInputVisible = false,
                    replyTargetContext = null,
                    replySortBy = CommentSortType.HOT,
                    replyPageIndex = 1,
                    detailReplyFirstPageMode = true,
                    isLoadingReplies = false,
                )
            }
        }
        // Opens the report dialog for a comment with an empty form.
        onAction<CommentAction.ShowReport> {
            // Reporting requires login. Otherwise the overlay is shown and the dialog stays
            // closed.
            if (!requireLoggedIn()) return@onAction
            // The input is closed so the dialog does not overlap it.
            updateState { s ->
                s.copy(
                    isInputVisible = false,
                    reportTargetComment = it.comment,
                    reportReason = null,
                    reportDescription = "",
                    reportBlockUser = false,
                )
            }
        }
        // Stores the chosen reason without validation.
        onAction<CommentAction.UpdateReportReason> {
            updateState { s -> s.copy(reportReason = it.reason) }
        }
        // Stores the typed description as is.
        onAction<CommentAction.UpdateReportDescription> {
            updateState { s -> s.copy(reportDescription = it.description) }
        }
        // Stores whether the report also blocks the author.
        onAction<CommentAction.UpdateReportBlockUser> {
            updateState { s -> s.copy(reportBlockUser = it.blockUser) }
        }
        // Sends a report and, on success, removes the reported comment, and the author's comments
        // if the block succeeded.
        onAction<CommentAction.Report> { action ->
            if (!requireLoggedIn()) return@onAction
            // Responses are only shown while the session that sent the report is still current.
            val sessionAtReport = accountSessionTracker.snapshot()
            // A session without an account id sends nothing.
            if (sessionAtReport.accountId.isBlank()) return@onAction
            // Used as a fallback target when the result carries a blank target id.
            val commentId = action.comment.id
            // The arguments come from the action, not from the dialog state fields.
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
                // A failure toast with a report-specific fallback text.
                poseEffect(CommentEffect.ShowMessage(failureToast(error, "举报失败，请重试")))
            }, { result ->
                if (!accountSessionTracker.isCurrent(
                        sessionAtReport, authRepository.loginState.value
                    )
                ) return@fold
                // A reply that arrives but reports failure gets the same message as a network
                // failure.
                if (!result.isReportSucceeded) {
                    // The dialog state is left for the UI to decide.
                    poseEffect(CommentEffect.ShowMessage("举报失败，请重试"))
                    // Nothing is removed or recorded for a failed report.
                    return@fold
                }
                // The author is recorded as blocked only when the block itself succeeded, under
                // the account that sent the report.
                result.blockedUserId
                    ?.takeIf { result.isBlockSucceeded }
                    ?.let { blockedAuthorStore.record(sessionAtReport.accountId, it) }
                // Removes the comment, and the author's other comments when the block succeeded.
                updateReportedComments(result, commentId)
                // Effects are consumed in the order posted, so ReportResolved comes before the
                // success message.
                poseEffect(CommentEffect.ReportResolved(sessionAtReport.accountId, result))
                // The message text depends on both whether a block was requested and whether it
                // succeeded.
                poseEffect(CommentEffect.ShowMessage(contentReportSuccessMessage(action.blockUser, result.isBlockSucceeded)))
            })
        }
        // Closes the dialog and clears the form.
        onAction<CommentAction.DismissReport> {
            updateState { s ->
                s.copy(
                    reportTargetComment = null,
                    reportReason = null,
                    reportDescription = "",
                    reportBlockUser = false,
                )
            }
        }
        // Removes an author's comments once a block has been made by this view model's account.
        onAction<CommentAction.InternalRemoveCommentsByAuthor> {
            // Blank ids match nothing useful and are ignored.
            if (it.accountId.isBlank() || it.authorId.isBlank()) return@onAction
            // Only the view model of the blocking account applies the removal.
            val current = state.value
            // The event is ignored when the current user is not the blocking account.
            if (current.currentUserId != it.accountId) return@onAction
            // Recorded so later loads also filter this author.
            blockedAuthorStore.record(it.accountId, it.authorId)
            // Cached sort views still contain the author's comments.
            sortCache.clear()
            // Applies to the list and to the open detail at every depth.
            updateState { s ->
                val removedComments = s.comments.removeReportedComments("", it.authorId)
                // The detail becomes null when its root is written by the blocked author.
                val removedDetail = s.detailComment?.let { detail ->
                    listOf(detail).removeReportedComments("", it.authorId).firstOrNull()
                }
                // Only top-level removals lower totalCount. For example, 20 comments shown with 3
                // top-level by this author gives a total reduced by 3.
                val removedFromPage = s.comments.size - removedComments.size
                s.copy(
                    comments = removedComments,
                    detailComment = removedDetail,
                    totalCount = (s.totalCount - removedFromPage).coerceAtLeast(0),
                )
            }
        }
        // Opens the comment's context menu.
        onAction<CommentAction.ShowMenu> { actionHandler ->
            updateState { s ->
                val target = s.comments.findCommentById(actionHandler.commentId)
                    ?: s.detailComment?.let { detail -> listOf(detail).findCommentById(actionHandler.commentId) }
                // Returning the unchanged state keeps a deleted comment from opening a menu.
                if (target?.isDeleted == true) return@updateState s
                // Only one menu can be open at a time.
                s.copy(menuVisibleCommentId = actionHandler.commentId)
            }
        }
        // Closes whichever menu is open.
        onAction<CommentAction.HideMenu> {
            updateState { s -> s.copy(menuVisibleCommentId = null) }
        }
        // Copying is left to the UI through an effect.
        onAction<CommentAction.CopyComment> {
            poseEffect(CommentEffect.CopyToClipboard(it.comment))
        }
        // withDraftText decides how the text is stored under its key.
        onAction<CommentAction.UpdateDraft> {
            updateState { s -> s.copy(drafts = s.drafts.withDraftText(it.draftKey, it.text)) }
        }

    }


    /**
     * Writes one like state onto the comment wherever it appears. The count comes from the pending
     * baseline, so repeated taps do not add up.
     */
    private fun applyLikeState(commentId: String, liked: Boolean, likeStatus: Int, pending: PendingCommentLike) {
        // The count is derived from the baseline rather than from the comment's current count.
        val transform: (Comment) -> Comment = { comment ->
            comment.copy(
                totalLikes = pending.likeCountFor(liked),
                voteStatus = likeStatus,
                isLiked = liked,
            )
        }
        // Both the list tree and the detail are updated, since the same comment may appear in
        // both.
        updateState {
            copy(
                comments = updateCommentTree(comments, commentId, transform),
                detailComment = updateDetailComment(detailComment, commentId, transform),
            )
        }
    }

    /**
     * Both the generation and the reply sort must still match. The root must match only when a
     * thread is active. With no active root, a finished load still applies.
     */
    private fun canApplyReplyLoad(generation: Long, rootCommentId: String, sortBy: CommentSortType): Boolean {
        // Read at write time, not at request time.
        val activeReplyRoot = state.value.activeReplyRoot
        return replyLoadGeneration == generation && state.value.replySortBy == sortBy &&
            (activeReplyRoot == null || activeReplyRoot == rootCommentId)
    }

    /**
     * Bumping the generation makes the running job's finally block skip its cleanup. Callers
     * therefore reset isLoadingReplies themselves when they need to.
     */
    internal fun cancelReplyLoad() {
        // Any result already in flight now fails the generation check.
        replyLoadGeneration += 1L
        // Cancellation of the running job is cooperative.
        replyLoadJob?.cancel()
        // Cleared at once, because the cancelled job's finally block no longer clears it.
        replyLoadJob = null
    }

    /**
     * Takes the current videoId and the requested one. With isolation off, it is never a switch.
     */
    private fun isSeasonSwitch(videoId: String, cacheIdentity: String?): Boolean =
        seasonIsolation && videoId.isNotBlank() && videoId != cacheIdentity

    /**
     * True when the video captured at request time is no longer shown. With isolation off, it is
     * always false.
     */
    private fun isStaleSeason(videoId: String): Boolean =
        seasonIsolation && videoId != state.value.videoId

    /**
     * Missing monitor or an unknown value both count as online. Only an explicit false means
     * offline.
     */
    private fun isNetworkOnline(): Boolean =
        getKoin().scopeRegistry.rootScope.getOrNull<DownloadNetworkMonitor>()?.isOnline?.value != false

    /**
     * Picks a network-aware message with the current connectivity, falling back to the given text.
     */
    private fun failureToast(error: GenericError, fallback: String = "操作失败，请稍后再试"): String =
        toNetworkAwareToast(error, isNetworkOnline(), fallback)

    /**
     * Converts domain errors before choosing the message.
     */
    private fun failureToast(error: DomainError, fallback: String = "操作失败，请稍后再试"): String =
        failureToast(error.toGenericError(), fallback)

    /**
     * Returns false and leaves the state unchanged when startPostingDraft yields no new state.
     */
    private fun beginPostingDraft(draftKey: String): Boolean {
        // The starting state is computed from the state read here, not inside the update.
        val starting = state.value.startPostingDraft(draftKey) ?: return false
        // Writes the precomputed starting state as is.
        updateState { starting }
        // Callers go on to post only after this returns true.
        return true
    }

    /**
     * The outcome flag is passed on, so settlePostedDraft can treat success and failure
     * differently.
     */
    private fun finishPostingDraft(draftId: String, postedContent: String, success: Boolean) {
        // Runs inside updateState, against the state at the time of writing.
        updateState { settlePostedDraft(draftId, postedContent, success) }
    }

    /**
     * Places a posted reply. Another active thread only gets a higher count, the new sort inserts
     * locally, and the hot sort reloads.
     */
    private suspend fun handleReplyPosted(rootCommentId: String, reply: Comment, replyToName: String) {
        // A reply without a root cannot be placed in any thread.
        if (rootCommentId.isBlank()) return
        // Used below to find the root in the list and in the detail.
        val target = rootCommentId
        // Enrichment and localization run before the active thread is checked, because both
        // suspend.
        val enrichedReply = enrichPostedCommentMembershipUseCase(reply)
        // The reply-to name is passed on for the locally built copy.
        val postedReply = localizePostedComment(enrichedReply, replyToName)
        // Read after those suspending calls, so a thread switch made meanwhile is respected.
        val activeReplyRoot = state.value.activeReplyRoot
        // Another thread is active: only the list's root gains one reply in its count, and the
        // reply itself is not inserted.
        if (activeReplyRoot != null && activeReplyRoot != target) {
            // The detail comment is not touched here.
            updateState {
                copy(
                    comments = comments.map { comment ->
                        if (comment.id == target) {
                            // The count grows even though the reply itself is not in the list.
                            comment.copy(replyCount = comment.replyCount + 1)
                        } else {
                            comment
                        }
                    },
                )
            }
            // No reload or insert happens for a thread that is not active.
            return
        }
        // The reply sort decides whether the new reply can be placed locally.
        when (val replySortBy = state.value.replySortBy) {
            // Newest-first order allows inserting the reply at the head without a round trip.
            CommentSortType.NEW -> {
                // The count grows only by the number of truly new ids. For example, replies [a, b]
                // plus c give [c, a, b] and +1. A c already present gives +0.
                val applyPostedReply: (Comment) -> Comment = { root ->
                    val updatedReplies = (listOf(postedReply) + root.replies).distinctBy { it.id }
                    root.copy(
                        replyCount = root.replyCount + (updatedReplies.size - root.replies.size),
                        replies = updatedReplies,
                    )
                }
                // Both the list root and the detail root receive the same change.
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

            // The position of a reply in the hot order is not known locally, so page one is
            // fetched again.
            CommentSortType.HOT -> {
                // hasMore is set optimistically until the reload reports the real page count.
                updateState {
                    copy(replyPageIndex = 1, replyHasMore = true)
                }
                // Uses the sort read above, so a sort change made meanwhile makes this load stale.
                restartReplyLoad(target, 1, replySortBy)
            }
        }
    }


    /**
     * Loads one top-level page and merges it into the state. Late results are discarded when the
     * session, the season or the sort has changed since the request.
     */
    internal suspend fun loadComments(
        pageIndex: Int,
        isRefresh: Boolean,
        showErrorToast: Boolean = true,
        pullToRefresh: Boolean = false,
        sortCacheResume: Boolean = false
    ) {
        // page, refresh and append are local aliases of the parameters.
        val page = pageIndex
        val refresh = isRefresh
        val append = sortCacheResume
        // The entry state fixes the video, episode and sort of the request. Later reads use
        // this.state.value for the live state.
        val state = this.state.value
        // Nothing is loaded before Init has set a video.
        if (state.videoId.isBlank()) return
        // Compared with the live login state once the reply arrives.
        val snapshot = accountSessionTracker.snapshot()
        // Compared with the live sort to detect a sort switch during the request.
        val sortBy = state.sortBy

        // The only suspending step. Everything below runs after the network replies.
        val either = getCommentsUseCase(state.videoId, state.episodeNum, page, sortBy = sortBy)
        either.fold(
            ifLeft = { error ->
                if (
                    accountSessionTracker.isCurrent(snapshot, authRepository.loginState.value) &&
                    !isStaleSeason(state.videoId) &&
                    this.state.value.sortBy == sortBy &&
                    !append
                ) {
                    // Only a failed first-page refresh sets loadError, which shows the error page.
                    val firstPageRefresh = refresh && page == 1
                    // A failed page beyond the first only raises loadMoreFailed, and the shown
                    // list stays.
                    val loadMoreFailed = !refresh && page > 1
                    // Errors change the state only when the session, the season and the sort are
                    // unchanged and this is not a quiet cache resume.
                    updateState {
                        it.copy(
                            isInitialLoadInProgress = false,
                            isSortingComments = false,
                            isLoadingMore = false,
                            // 下拉刷新的指示器由调用方收起
                            isPullToRefresh = if (pullToRefresh) it.isPullToRefresh else false,
                            loadError = if (firstPageRefresh) error.toGenericError().friendlyLoadErrorMessage() else it.loadError,
                            loadMoreFailed = loadMoreFailed || it.loadMoreFailed
                        )
                    }
                    // Logs only the error class, not the message.
                    CommentLogger.w { "loadComments failed page=$page refresh=$refresh errorType=${error::class.simpleName}" }
                    // 加载更多失败、首屏空列表失败、静默的首屏刷新失败都不弹 toast。
                    val emptyFirstPage = firstPageRefresh && this.state.value.comments.isEmpty()
                    // For example, a failed refresh of page one with comments shown and
                    // showErrorToast true posts a toast. The same failure after Init passes false
                    // and posts none.
                    if (!loadMoreFailed && !emptyFirstPage && (!firstPageRefresh || showErrorToast)) {
                        poseEffect(CommentEffect.ShowMessage(failureToast(error, "加载评论失败")))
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
                        // Stored as a settled first page. hasMore is true only when the server
                        // reports more than one page.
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
                    // Blocked authors are removed from the current list as well, so a block
                    // recorded since the last load also takes effect.
                    val baseComments = current.comments.withoutBlockedAuthors(accountId)
                    // Only a cache resume with more than one page loaded keeps the pages already
                    // shown.
                    val keepLoadedPages = append && current.pageIndex > 1
                    // Fresh items come first and win on duplicate ids. For example, 60 shown and
                    // 20 fresh give the 20 followed by the shown ones not among them.
                    val mergedPage = if (keepLoadedPages) {
                        val seenIds = freshComments.mapTo(hashSetOf()) { it.id }
                        freshComments + baseComments.filterNot { it.id in seenIds }
                    } else if (refresh) {
                        // A plain refresh replaces the list with the fresh page.
                        freshComments
                    } else {
                        (baseComments + freshComments).distinctBy { it.id }
                    }
                    // Pending likes are applied before equal items are reused by id, so comments
                    // that did not change keep their current instances.
                    val reusedComments = mergedPage.withPendingLikes(state.videoId).reusingEqualItemsFrom(current.comments) { it.id }
                    // 详情评论按 id 从新列表取最新值，保留详情自身的回复。
                    val reusedDetail = current.detailComment?.let { detail ->
                        reusedComments.find { it.id == detail.id }?.let {
                            // The fresh list copy is kept only if it differs from the current
                            // detail. Otherwise the current detail instance is kept.
                            reusingIfEqual(mergeDetailCommentFromList(detail, it), detail)
                        } ?: detail
                    }
                    // 保留已加载页时沿用当前分页，否则 hasMore 以服务端 pages 为准。
                    updateState {
                        // A quiet resume does not touch isLoadingMore, and a pull refresh leaves
                        // its indicator for the caller to lower.
                        it.copy(
                            isLoaded = true,
                            isInitialLoadInProgress = false,
                            isSortingComments = false,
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
        // Captured so a season switch during the refresh leaves the new season's indicator alone.
        val initialVideoId = state.value.videoId
        // coroutineScope returns only after both the load and the timer have finished.
        coroutineScope {
            // Starts the minimum display timer alongside the load.
            val minVisibleRefresh = async { holdPullIndicator() }
            // pullToRefresh makes loadComments leave isPullToRefresh set. For example, a 120 ms
            // load keeps the indicator up 500 ms, and a 900 ms load keeps it 900 ms.
            loadComments(1, true, pullToRefresh = true)
            // Waits for the remaining time of the minimum display.
            minVisibleRefresh.await()
        }
        // A refresh of a season no longer shown does not touch the new season's indicator.
        if (isStaleSeason(initialVideoId)) return
        // Lowered here, once, after both tasks are done.
        updateState {
            it.copy(
                isPullToRefresh = false,
            )
        }
    }

    /**
     * Builds the locally shown copy of a posted comment from the logged-in user and their profile.
     */
    private suspend fun localizePostedComment(comment: Comment, replyToName: String = ""): Comment {
        // Only a logged-in state supplies an id.
        val userId = (authRepository.loginState.value as? LoginState.LoggedIn)?.userId
        // The live profile is preferred. The cached profile of the user id is the fallback.
        val profile = profileRepository.userProfile.value
            ?: userId?.let(profileRepository::cachedProfileOf)
        // asLocallyPostedComment receives the user id, the profile and the reply-to name.
        return comment.asLocallyPostedComment(userId ?: "", profile, replyToName)
    }

    // 取列表中的最新评论，回复数与回复列表沿用详情里的。
    private fun mergeDetailCommentFromList(detail: Comment, fromList: Comment): Comment =
        fromList.copy(replyCount = detail.replyCount, replies = detail.replies)

    /**
     * Forgets unresolved likes of the current session whose comment appears at the top level of a
     * fresh list. For example, a key for c7 is dropped once c7 is loaded, and keys for other
     * sessions stay.
     */
    private fun reconcileUnresolvedLikes(comments: List<Comment>) {
        // Skips the work when nothing is unresolved.
        if (unresolvedLikes.isEmpty()) return
        // Keys from another session are kept.
        val snapshot = accountSessionTracker.snapshot()
        // Only the top level is searched, so a key for a nested reply is not removed here.
        unresolvedLikes.removeAll { key ->
            key.session == snapshot &&
                accountSessionTracker.isCurrent(key.session, authRepository.loginState.value) &&
                comments.any { it.id == key.commentId }
        }
    }



    /**
     * Keys of another session count as current. A comment missing from the list counts as not
     * current. Otherwise the toggle compares the server state with its own.
     */
    private fun isLikeKeyCurrent(
        snapshot: AccountSessionSnapshot,
        list: List<Comment>,
        key: CommentLikeKey,
    ): Boolean {
        // Another session's key is treated as current without looking it up.
        if (key.session != snapshot) return true
        // Searched at every depth of the list.
        val comment = list.findCommentById(key.commentId) ?: return false
        // onServerState receives the comment's liked flag as loaded.
        return likeToggle.onServerState(key, comment.isLiked)
    }

    /**
     * Removes the id at any depth. Other comments are copied only when they have replies to
     * search.
     */
    private fun List<Comment>.removeCommentById(commentId: String): List<Comment> =
        mapNotNull { comment ->
            when {
                // The matching comment is dropped together with its own replies.
                comment.id == commentId -> null
                // Only comments with replies are rebuilt.
                comment.replies.isNotEmpty() -> comment.copy(
                    replies = comment.replies.removeCommentById(commentId),
                )
                else -> comment
            }
        }

    /**
     * Removes the target comment and, when an author id is given, every comment by that author at
     * any depth.
     */
    private fun List<Comment>.removeReportedComments(
        targetId: String,
        blockedUserId: String?,
    ): List<Comment> = mapNotNull { comment ->
        when {
            // A match on either the id or the author removes the comment along with its replies.
            comment.id == targetId || blockedUserId != null && comment.userId == blockedUserId -> null
            // Non-matching comments with replies are rebuilt with their replies filtered.
            comment.replies.isNotEmpty() -> comment.copy(
                replies = comment.replies.removeReportedComments(targetId, blockedUserId),
            )
            else -> comment
        }
    }

    /** 未登录时敞开 overlay 并返回 false,交给调用方 early-return。 */
    private fun requireLoggedIn(): Boolean {
        // Any state other than LoggedIn counts as logged out.
        if (authRepository.loginState.value is LoginState.LoggedIn) return true
        // The overlay is shown as a side effect of the check.
        loginOverlay.show(LoginEvent.Generic("登录一下就能用啦～"))
        // Callers return early on false.
        return false
    }

    /**
     * Starts a fresh reply load. Only the newest job may write results or clear the loading flag.
     */
    private fun restartReplyLoad(rootId: String, pageIndex: Int, sortBy: CommentSortType) {
        // The generation is bumped before the old job is cancelled, so the cancelled job's finally
        // block sees a stale generation and leaves isLoadingReplies alone.
        val generation = ++replyLoadGeneration
        // The session is captured at start, so a login change during the load discards the result.
        val requestSession = accountSessionTracker.snapshot()
        // Cancelled after the bump, so the old job's finally block skips its cleanup.
        replyLoadJob?.cancel()
        // Raised before the job exists, so LoadReplies' guard blocks duplicates at once.
        updateState { copy(isLoadingReplies = true) }
        // The lazy start lets replyLoadJob be assigned before the body runs, so the identity check
        // in the finally block can match.
        replyLoadJob = backgroundScope.launch(start = CoroutineStart.LAZY) {
            // The finally block runs on success, failure and cancellation.
            try {
                // A cancelled job stops here, and its result is never written.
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
                            // Shown only for the exact active thread under the current sort and
                            // session.
                            poseEffect(CommentEffect.ShowMessage("加载回复失败"))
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
                            // Checked inside the update, against the state at write time, so a
                            // late page is dropped atomically.
                            if (!canApplyReplyLoad(generation, rootId, sortBy)) return@updateState this
                            // Page one replaces the replies, and later pages append to them.
                            val isAppend = pageIndex > 1
                            // Kept to count how many replies the block filter removes.
                            val originalReplies = page.comments
                            // Filtered for the user id in the state being written.
                            val visibleReplies = withSelfAuthorNames(
                                originalReplies.withoutBlockedAuthors(currentUserId),
                                currentUserId,
                            )
                            // Subtracted from the server total. For example, 30 total with 2
                            // blocked gives a replyCount of 28.
                            val filteredReplyCount = originalReplies.size - visibleReplies.size
                            // Never below zero.
                            fun CommentPage.filteredTotal(): Int =
                                (total - filteredReplyCount).coerceAtLeast(0)
                            // Only the root comment changes. Other comments are returned
                            // untouched.
                            fun Comment.applyReplyPage(): Comment =
                                if (id != rootId) this else {
                                    // Appending keeps earlier replies and drops duplicate ids.
                                    val merged = when {
                                        // Earlier replies keep their position, and the new page
                                        // follows.
                                        isAppend -> (replies + visibleReplies).distinctBy { it.id }
                                        else -> visibleReplies
                                    }
                                    // replyCount takes the filtered server total, not the size of
                                    // the loaded list.
                                    copy(
                                        replyCount = page.filteredTotal(),
                                        replies = merged,
                                    )
                                }
                            // Pending likes are re-applied so that replies liked while loading do
                            // not revert.
                            copy(
                                comments = comments.map { it.applyReplyPage() }.withPendingLikes(videoId),
                                replyPageIndex = if (isAppend) pageIndex else 1,
                                replyHasMore = pageIndex < page.pages,
                                detailComment = detailComment?.applyReplyPage()?.let {
                                    // A one-element list in, so single() gives the updated detail
                                    // back.
                                    listOf(it).withPendingLikes(videoId).single()
                                },
                            )
                        }
                    }
                )
            } finally {
                // Only the job that is still current clears the flag and the field. A replaced or
                // cancelled job leaves both for its successor.
                if (
                    replyLoadGeneration == generation &&
                    replyLoadJob === coroutineContext[Job]
                ) {
                    // Lowered only here, or by handlers that cancel the load.
                    updateState { copy(isLoadingReplies = false) }
                    // Cleared so a later restart does not cancel a finished job.
                    replyLoadJob = null
                }
            }
        }
        // Starts the body now that the field holds this job.
        replyLoadJob?.start()
    }

    /**
     * Stricter than canApplyReplyLoad: the active root must equal this root, so no toast appears
     * once the thread is closed.
     */
    private fun shouldSurfaceReplyLoadError(
        generation: Long,
        rootId: String,
        sortBy: CommentSortType,
    ): Boolean =
        replyLoadGeneration == generation &&
            state.value.replySortBy == sortBy &&
            state.value.activeReplyRoot == rootId

    /**
     * Maps a like reply onto the toggle's send result. The toggle's state follows whether
     * voteStatus is 1.
     */
    private fun Either<DomainError, CommentLikeResult>.toLikeSendResult(): ToggleSendResult<DomainError, Int> =
        fold(
            ifLeft = { error ->
                val failedOffline = error is DomainError.Network.Http && !isNetworkOnline()
                when {
                    // An uncertain write stays unresolved unless it was an HTTP error while
                    // offline, which counts as a plain failure and is rolled back.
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

    /**
     * Applies the transform to the first comment with the target id at each level, descending only
     * into non-matching comments.
     */
    private fun updateCommentTree(
        list: List<Comment>,
        targetId: String,
        transform: (Comment) -> Comment,
    ): List<Comment> =
        list.map { comment ->
            when {
                // A matching comment's own replies are not searched further.
                comment.id == targetId -> transform(comment)
                // Replies are rebuilt only when they exist.
                comment.replies.isNotEmpty() -> comment.copy(
                    replies = updateCommentTree(comment.replies, targetId, transform),
                )
                else -> comment
            }
        }

    /**
     * Treats the detail as a one-element tree, so a nested reply inside it is found as well.
     */
    private fun updateDetailComment(
        comment: Comment?,
        targetId: String,
        transform: (Comment) -> Comment,
    ): Comment? = comment?.let { updateCommentTree(listOf(it), targetId, transform).first() }

    /**
     * Applies a successful report to the list and the detail.
     */
    private fun updateReportedComments(
        result: ContentReportResult,
        fallbackCommentId: String,
    ) {
        // A blank target id in the result falls back to the reported comment's id.
        val targetId = result.targetId.ifBlank { fallbackCommentId }
        // Without a successful block, only the target comment is removed.
        val blockedUserId = result.blockedUserId.takeIf { result.isBlockSucceeded }

        // Full-comment mutations make every cached sort snapshot stale.
        sortCache.clear()
        // Computed inside the update against the state at write time.
        updateState {
            // Removes the target and, when blocked, all of the author's comments.
            val visibleComments = comments.removeReportedComments(targetId, blockedUserId)
            // The detail becomes null when its own root is removed.
            val visibleDetail = detailComment?.let { detail ->
                listOf(detail).removeReportedComments(targetId, blockedUserId).firstOrNull()
            }
            // Only top-level removals lower the total.
            val removedTopLevelCount = comments.size - visibleComments.size
            copy(
                comments = visibleComments,
                totalCount = (totalCount - removedTopLevelCount).coerceAtLeast(0),
                detailComment = visibleDetail,
            )
        }
    }

    /**
     * Re-applies each pending like of the current session and video onto a list, and records the
     * loaded server values into that pending entry.
     */
    private fun List<Comment>.withPendingLikes(videoId: String): List<Comment> {
        // Rebuilt once per matching pending like.
        var result = this
        // Runs first, so unresolved keys for comments present in this list are cleared even when
        // no like is pending.
        reconcileUnresolvedLikes(result)
        // Nothing else to apply.
        if (pendingLikes.isEmpty()) return result
        // Pending likes from another session are skipped.
        val session = accountSessionTracker.snapshot()
        // Each pending like applies only to comments present in this list.
        pendingLikes.forEach { (commentId, pending) ->
            if (
                pending.session == session &&
                pending.videoId == videoId &&
                result.findCommentById(commentId) != null
            ) {
                // The stored entry now carries the server's liked flag, vote status and count as
                // loaded, while the shown comment keeps the pending choice.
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
                                    // A pending like shows status 1. A pending unlike keeps the
                                    // loaded status unless that status is 1, which becomes 0.
                                    pending.liked -> 1
                                    else -> comment.voteStatus.takeIf { it != 1 } ?: 0
                                },
                                isLiked = pending.liked,
                            )
                        }
                }
            }
        }
        // The same list instance is returned when nothing matched.
        return result
    }

    /**
     * Writes the user's own cached profile name onto their comments.
     */
    private fun withSelfAuthorNames(list: List<Comment>, currentUserId: String): List<Comment> {
        // A blank user id leaves the list unchanged.
        if (currentUserId.isBlank()) return list
        // A cached profile is accepted when its id is blank or equals the current user.
        val ownName = profileRepository.cachedProfileOf(currentUserId)
            ?.takeIf { it.id.isBlank() || it.id == currentUserId }
            ?.name
            .orEmpty()
        // Without a name, the list is returned unchanged.
        if (ownName.isBlank()) return list
        // withSelfAuthorName receives the user id and the name for every comment.
        return list.map { it.withSelfAuthorName(currentUserId, ownName) }
    }

    /**
     * Filters every author blocked by this account, one full pass per blocked author.
     */
    internal fun List<Comment>.withoutBlockedAuthors(currentUserId: String): List<Comment> {
        // Each pass filters the previous pass's result.
        var visibleComments = this
        blockedAuthorStore
            .snapshot(currentUserId)
            .forEach { blockedUserId ->
                visibleComments = visibleComments.removeReportedComments(
                    targetId = "",
                    blockedUserId = blockedUserId,
                )
            }
        // The original list is returned when the account has no blocks.
        return visibleComments
    }
}

/** Shortest time the pull-to-refresh indicator stays up, so a fast reload still shows it. */
private const val MIN_PULL_INDICATOR_MS = 500L

/**
 * Suspends for the minimum indicator time.
 */
internal suspend fun holdPullIndicator() = delay(MIN_PULL_INDICATOR_MS)

/** Every login change closes an open report dialog and drops the cached sort views of the old session. */
internal fun reportCommentLogout(
    accountSessionTracker: AccountSessionTracker,
    clearReportState: () -> Unit,
    clearSortCaches: () -> Unit,
) {
    // Runs before the cache is cleared.
    clearReportState()
    // Drops cached sort views, whose keys belong to the previous session.
    clearSortCaches()
}

/** Searches the comments and, depth first, their replies. */
fun List<Comment>.findCommentById(commentId: String): Comment? {
    // Searches in pre-order: a comment is checked before its replies, and the first match wins.
    for (comment in this) {
        // A top-level match returns before any reply is searched.
        if (comment.id == commentId) return comment
        // Returns from the whole search as soon as a nested match is found.
        comment.replies.findCommentById(commentId)?.let { return it }
    }
    // Null when no comment at any depth has the id.
    return null
}

/** A first page that failed to load (the list shows the error page). */
internal fun isFirstPageLoadFailed(state: CommentState): Boolean = state.loadError != null

/** A sort view is worth caching only once it has loaded and nothing is in flight. */
private fun isSortListSettled(state: CommentState): Boolean =
    state.isLoaded && !state.isInitialLoadInProgress && !state.isSortingComments && state.loadError == null

/**
 * Keeps the list, the total and the paging, so a restore can continue loading more.
 */
private fun CommentState.toSortSnapshot(): CommentSortSnapshot =
    CommentSortSnapshot(comments = comments, totalCount = totalCount, pageIndex = pageIndex, hasMore = hasMore)

/**
 * Video, episode, session and sort must all match for a cached view to be restored.
 */
private fun sortCacheKey(state: CommentState, sortBy: CommentSortType, session: AccountSessionSnapshot): CommentSortCacheKey =
    CommentSortCacheKey(state.videoId, state.episodeNum, session, sortBy)

/** A new season starts with an empty panel; sort, user, switch and drafts stay. */
private fun CommentState.clearedForSeasonSwitch(): CommentState =
    CommentState(
        sortBy = sortBy,
        commentEnabled = commentEnabled,
        currentUserId = currentUserId,
        drafts = drafts,
    )

/** Opening a comment's thread replies to the comment itself. */
internal fun Comment.detailDefaultReplyTarget(): ReplyTargetContext =
    ReplyTargetContext(
        rootId = id,
        parentId = id,
        replyToUserId = userId,
        replyToUserName = name,
        replyToCommentId = id,
    )

/** A temporary target (a reply to one reply) gives way to the target it replaced. */
private fun ReplyTargetContext.getPreviousActualTarget(): ReplyTargetContext? =
    if (isTemporaryReplyTarget) previousTarget else this

/** Once the reply to [parentId] is posted, a temporary target for it ends. */
private fun ReplyTargetContext.afterReplyPosted(parentId: String): ReplyTargetContext? =
    if (isTemporaryReplyTarget && this.parentId == parentId) previousTarget else this

/** Drops targets that point at the deleted comment; deleting the thread root ends the chain. */
private fun ReplyTargetContext.withoutDeletedComment(commentId: String): ReplyTargetContext? = when {
    // Deleting the thread root clears the whole chain of targets.
    rootId == commentId -> null
    // A target replying to the deleted comment is skipped, and its previous target is checked
    // instead. For example, chain T2 → T1 → T0 with T2 replying to the deleted comment yields T1 →
    // T0.
    parentId == commentId || replyToCommentId == commentId -> previousTarget?.withoutDeletedComment(commentId)
    else -> copy(previousTarget = previousTarget?.withoutDeletedComment(commentId))
}
