/*
 * Builds the FlowRedux spec behind the review tab and wires use cases, stores and host callbacks
 * into it. Actions go to reducer functions and transition classes that change ReviewState. The
 * condition blocks watch the flags those handlers set (isLoading, isLoadingMore, isSubmitting,
 * deletingReviewId, isSubmittingReport), run the matching request and write the result back. Most
 * of these write-backs first check that the state still refers to the same video and load. Login
 * changes and the watch-gate config arrive as collected flows. Likes are applied optimistically
 * through InternalLikeApplied actions dispatched back into the machine.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.review.local.DetailReviewOverviewSnapshots
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.report.BlockedAuthorStore
import com.yy.myuko.shared.domain.review.ReviewOverviewSnapshot
import com.yy.myuko.shared.domain.review.ReviewWatchGateConfig
import com.yy.myuko.shared.domain.review.ReviewWatchProgressStore
import com.yy.myuko.shared.domain.review.error.ReviewSubmitError
import com.yy.myuko.shared.domain.review.model.VideoReview
import com.yy.myuko.shared.domain.review.usecase.DeleteVideoReviewUseCase
import com.yy.myuko.shared.domain.review.usecase.GetVideoReviewOverviewUseCase
import com.yy.myuko.shared.domain.review.usecase.GetVideoReviewsUseCase
import com.yy.myuko.shared.domain.review.usecase.LikeVideoReviewUseCase
import com.yy.myuko.shared.domain.review.usecase.ReportVideoReviewUseCase
import com.yy.myuko.shared.domain.review.usecase.ReviewRewardHint
import com.yy.myuko.shared.domain.review.usecase.SubmitVideoReviewUseCase
import com.yy.myuko.shared.presentation.report.AccountSessionTracker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Logger for the like and list-load failures logged below.
 */
private val reviewLog = logger("ReviewStateMachine")

/** Page size of the review list. */
private const val REVIEW_PAGE_SIZE = 20

/** Longest review text the submit use case accepts. */
private const val REVIEW_MAX_LENGTH = 200

/** The toast for a rating the watch gate still locks. */
internal fun reviewWatchGateLockedMessage(gate: ReviewWatchGate): String =
    "再观看 ${gate.remainingMinutes} 分钟即可解锁评分"

/**
 * The review tab's state machine: loads the overview and pages of the list for the video of
 * [ReviewAction.Init], keeps the login session, the watch gate and the reward hint current, and
 * runs the editor, like, delete and report flows. The handler files in this package do the state
 * changes; the requests run in the `condition` blocks below, each started by the flag its handler
 * set.
 */
class ReviewStateMachineSpec(
    private val loginStateFlow: () -> StateFlow<LoginState>,
    private val isLoggedIn: () -> Boolean,
    private val currentLogin: () -> LoginState,
    private val showLoginForReview: () -> Unit,
    private val videoReviewOverviewUseCase: GetVideoReviewOverviewUseCase,
    private val videoReviewsUseCase: GetVideoReviewsUseCase,
    private val submitVideoReviewUseCase: SubmitVideoReviewUseCase,
    private val deleteVideoReviewUseCase: DeleteVideoReviewUseCase,
    private val likeVideoReviewUseCase: LikeVideoReviewUseCase,
    private val reportVideoReviewUseCase: ReportVideoReviewUseCase,
    private val emitEffect: suspend (ReviewSideEffect) -> Unit,
    private val dispatchAction: (ReviewAction) -> Unit,
    private val blockedAuthorStore: BlockedAuthorStore,
    internal val accountSessionTracker: AccountSessionTracker,
    private val ownNameResolver: (String) -> String,
    private val watchGateConfigFlow: () -> Flow<ReviewWatchGateConfig>,
    watchProgressSnapshot: ReviewWatchProgressStore?,
    private val reviewRewardHint: suspend () -> ReviewRewardHint?,
    private val allowAutoReplyPrefillReset: Boolean = false,
    overviewSnapshotRepository: DetailReviewOverviewSnapshots? = null,
) {
    /**
     * Internal so other code in the module can read it. When it is null, watchGateOf builds a
     * locked gate with zero seconds watched.
     */
    internal val watchProgressStore: ReviewWatchProgressStore? = watchProgressSnapshot
    /**
     * When null, loads record no overview snapshot and currentOwner is never asked.
     */
    internal val overviewSnapshots: DetailReviewOverviewSnapshots? = overviewSnapshotRepository

    /** A fresh tab: no video yet, logged in as the session is at construction. */
    internal val initialState: ReviewState
        get() = ReviewState(
            isLoggedIn = isLoggedIn(),
            accountSessionGeneration = accountSessionTracker.snapshot().generation,
        )

    /**
     * Asks the host to show login; the like, submit and other flows call it for logged-out or
     * unauthenticated users.
     */
    internal fun requestLogin() = showLoginForReview()

    internal suspend fun onEffect(effect: ReviewSideEffect) = emitEffect(effect)

    /**
     * A thrown error from the hint loader becomes null instead of propagating to the step that
     * asked for it.
     */
    internal suspend fun loadRewardHint(): ReviewRewardHint? = runCatching { reviewRewardHint() }.getOrNull()

    /** [reviews] without those whose author [accountId] blocked. */
    internal fun withoutBlockedAuthors(reviews: List<VideoReview>, accountId: String): List<VideoReview> {
        // The blocked set is kept per account; when it is empty the same list is returned without
        // filtering.
        val blocked = blockedAuthorStore.snapshot(accountId)
        // Own reviews are always kept, even if their author id is in the blocked set.
        return if (blocked.isEmpty()) reviews else reviews.filterNot { !it.isOwn && it.authorId in blocked }
    }

    /** The own review with the signed-in account's current name when the server sent none. */
    private fun VideoReview.withOwnName(): VideoReview {
        // Only own reviews with a blank author name are filled in; every other review comes back
        // as the same instance.
        if (!isOwn || authorName.isNotBlank()) return this
        return copy(authorName = ownNameResolver(accountSessionTracker.snapshot().accountId))
    }

    /** The watch gate of [videoId] under [config]; null when the gate is off. */
    private fun watchGateOf(videoId: String, config: ReviewWatchGateConfig): Flow<Pair<String, ReviewWatchGate?>> {
        // A disabled gate or a blank video emits a single pair with a null gate.
        if (!config.enabled || videoId.isBlank()) return flowOf(videoId to null)
        // With no progress store the gate stays locked at zero watched seconds; for example, 600
        // required seconds gives ReviewWatchGate(600, 0, false).
        val store = watchProgressStore ?: return flowOf(videoId to ReviewWatchGate(config.requiredSeconds, 0L, false))
        // Each progress update from the store emits a new gate, paired with the video id it was
        // built for.
        return store.observe(videoId).map { progress ->
            videoId to ReviewWatchGate(config.requiredSeconds, progress.watchedSeconds, progress.unlocked)
        }
    }

    /**
     * initialState is a getter, so the login flag and the session generation are read when the
     * machine starts, not when this class is built.
     */
    val initialize: (FlowReduxStateMachineFactory<ReviewState, ReviewAction>.() -> Unit)? = {
        initializeWith { initialState }
    }

    val spec: FlowReduxBuilder<ReviewState, ReviewAction>.() -> Unit = {
        inState<ReviewState> {
            // A login or logout restarts the tab for the new session, keeping the video.
            collectWhileInState(loginStateFlow()) { login ->
                accountSessionTracker.update(login)
                val loggedIn = login is LoginState.LoggedIn
                // The generation is read after update, so it reflects this login emission.
                val generation = accountSessionTracker.snapshot().generation
                // The same login flag and the same generation mean there is nothing to restart,
                // for example on a re-emission that the tracker did not count as a new session.
                if (snapshot.isLoggedIn == loggedIn && snapshot.accountSessionGeneration == generation) {
                    noChange()
                } else {
                    mutate {
                        val next = copy(isLoggedIn = loggedIn, accountSessionGeneration = generation)
                        // Only with a video on screen is there anything to reset; with a blank
                        // videoId just the session fields change.
                        if (videoId.isBlank()) next else next.clearEditor().clearReport().restartLoad()
                    }
                }
            }

            // The watch gate follows the config and the watched seconds of the video on screen.
            untilIdentityChanges({ it.videoId }) {
                // untilIdentityChanges restarts this collection for each new video id, and
                // flatMapLatest cancels the previous progress stream whenever the config emits
                // again.
                collectWhileInState({ entered: ReviewState ->
                    watchGateConfigFlow().flatMapLatest { config -> watchGateOf(entered.videoId, config) }
                }) { pair -> reviewWatchGateUnlock(this, pair) }
            }

            on<ReviewAction.Init> { reviewInitMutation(this@ReviewStateMachineSpec, this, it) }
            on<ReviewAction.PageVisible> { reviewPageVisibleMutation(this, it) }
            on<ReviewAction.Retry> { reviewRetryMutation(this, it) }
            on<ReviewAction.LoadMore> { reviewLoadMoreMutation(this, it) }
            on<ReviewAction.SelectSort> { SelectSortTransition(this@ReviewStateMachineSpec)(this, it) }
            on<ReviewAction.OpenEditor> { reviewOpenEditorMutation(this@ReviewStateMachineSpec, this, it) }
            on<ReviewAction.DismissEditor> { reviewDismissEditorMutation(this, it) }
            on<ReviewAction.ToggleEditorExpanded> { reviewToggleEditorExpandedMutation(this, it) }
            on<ReviewAction.SelectRating> { reviewSelectRatingMutation(this, it) }
            on<ReviewAction.ChangeContent> { action ->
                if (snapshot.isSubmitting) {
                    // Typing is ignored while a submit is running, so the draft that was sent
                    // cannot change under it.
                    noChange()
                } else {
                    // Text over the limit is kept but flagged: 201 characters sets
                    // isContentOverLimit, and 200 does not.
                    mutate { copy(draftContent = action.content, isContentOverLimit = action.content.length > REVIEW_MAX_LENGTH) }
                }
            }
            on<ReviewAction.Submit> { SubmitTransition(this@ReviewStateMachineSpec)(this, it) }
            on<ReviewAction.ShowMenu> { ShowMenuReducer()(this, it) }
            on<ReviewAction.DismissMenu> { DismissMenuReducer()(this, it) }
            on<ReviewAction.Edit> { EditTransition(this@ReviewStateMachineSpec)(this, it) }
            on<ReviewAction.Delete> { DeleteTransition(this@ReviewStateMachineSpec)(this, it) }
            on<ReviewAction.ConfirmDelete> { ConfirmDeleteTransition()(this, it) }
            on<ReviewAction.CancelDelete> { CancelDeleteTransition()(this, it) }
            on<ReviewAction.ShowReport> { ShowReportReducer(this@ReviewStateMachineSpec)(this, it) }
            on<ReviewAction.DismissReport> { DismissReportReducer()(this, it) }
            on<ReviewAction.UpdateReportReason> { UpdateReportReasonReducer()(this, it) }
            on<ReviewAction.UpdateReportDescription> { UpdateReportDescriptionReducer()(this, it) }
            on<ReviewAction.UpdateReportBlockUser> { UpdateReportBlockUserReducer()(this, it) }
            on<ReviewAction.SubmitReport> { SubmitReportReducer(this@ReviewStateMachineSpec)(this, it) }
            on<ReviewAction.InternalLikeApplied> { InternalLikeAppliedTransition()(this, it) }

            // A like flips the review at once; the server's answer comes back as InternalLikeApplied.
            on<ReviewAction.ToggleLike>(ExecutionPolicy.Unordered) { action ->
                if (!snapshot.isLoggedIn) {
                    // Logged-out taps open login and leave the state as it was.
                    requestLogin()
                    return@on noChange()
                }
                // The own review is searched too, because it stays out of reviews when its content
                // is blank. With ExecutionPolicy.Unordered, taps on different reviews can run side
                // by side.
                val review = (snapshot.reviews + listOfNotNull(snapshot.ownReview)).firstOrNull { it.id == action.reviewId }
                    ?: return@on noChange()
                val like = !review.isLiked
                val generation = snapshot.accountSessionGeneration
                // The count moves by one in the new direction and never drops below zero: a liked
                // review at 5 goes to 4, and an unliked review at 0 goes to 1.
                val optimisticCount = if (like) review.likeCount + 1 else (review.likeCount - 1).coerceAtLeast(0)
                // The optimistic value is dispatched before the request, carrying the session
                // generation captured at tap time.
                dispatchAction(ReviewAction.InternalLikeApplied(review.id, like, optimisticCount, generation))
                // On failure the liked flag and count from before the tap are dispatched back
                // along with a toast; on success the server's values replace the optimistic ones.
                likeVideoReviewUseCase(review.id, like).fold(
                    ifLeft = { error ->
                        reviewLog.w { "like review failed: $error" }
                        emitEffect(ReviewSideEffect.ShowToast("操作失败，请稍后再试"))
                        dispatchAction(ReviewAction.InternalLikeApplied(review.id, review.isLiked, review.likeCount, generation))
                    },
                    ifRight = { result ->
                        dispatchAction(ReviewAction.InternalLikeApplied(result.reviewId, result.isLiked, result.likeCount, generation))
                    },
                )
                // This handler changes state only through the dispatched actions.
                noChange()
            }

            // The reward hint is loaded once per video.
            untilIdentityChanges({ it.videoId }) {
                onEnter {
                    // Runs once on entering each new video id; a blank id skips the hint step.
                    if (snapshot.videoId.isBlank()) noChange() else reviewRewardHintStep(this)
                }
            }

            // First page (and, unless only the list reloads, the overview) of the current sort.
            condition({ it.videoId.isNotBlank() && it.isLoading }) {
                // A new video, sort or load token restarts this block, which drops the load in
                // flight.
                untilIdentityChanges({ Triple(it.videoId, it.sortType, it.loadToken) }) {
                    onEnter {
                        // start pins the state at entry, so the later checks compare the results
                        // with what was requested.
                        val start = snapshot
                        // The snapshot owner is read before the requests, so the record goes to
                        // the owner current at the start of the load.
                        val owner = overviewSnapshots?.currentOwner()
                        // A list-only reload skips the overview request; overview stays null and
                        // none of its fields are applied.
                        val overview = if (start.isListOnlyReload) null else videoReviewOverviewUseCase(start.videoId)
                        // The fresh overview seeds the next first frame of this video.
                        overview?.onRight { value ->
                            overviewSnapshots?.record(
                                owner,
                                start.videoId,
                                ReviewOverviewSnapshot(value.summary, value.reviewCount, value.myReview, value.myReview != null, value.rewardGranted),
                            )
                        }
                        // A first load always asks for page 1 of the sort captured at start.
                        val page = videoReviewsUseCase(start.videoId, 1, REVIEW_PAGE_SIZE, start.sortType)
                        // The account id is read after both requests and is used only to filter
                        // blocked authors.
                        val accountId = accountSessionTracker.snapshot().accountId
                        mutate {
                            // Stale result: if the video or the load token changed in the
                            // meantime, the state is returned untouched.
                            if (videoId != start.videoId || loadToken != start.loadToken) return@mutate this
                            var next = this
                            // Overview fields go in first, so the page handling below can fall
                            // back on the ownReview they set.
                            overview?.onRight { value ->
                                next = next.copy(
                                    summary = value.summary,
                                    ownReview = value.myReview?.withOwnName(),
                                    reviewCount = value.reviewCount,
                                    reviewCountLoaded = true,
                                    ownRewardGranted = value.rewardGranted,
                                    hasRatedBefore = hasRatedBefore || value.myReview != null,
                                    isSummaryKnown = true,
                                )
                            }
                            // On success the own review goes first, only if it has text, followed
                            // by others' reviews minus blocked authors, deduplicated by id; for
                            // example, own r1 plus a page of [r1 as own, r2, r3] gives [r1, r2,
                            // r3]. The page's total replaces reviewCount only when it is positive.
                            page.fold(
                                ifLeft = { error ->
                                    reviewLog.w { "load reviews failed: $error" }
                                    // A silent reload keeps the cached list and shows no error.
                                    if (isSilentReload) {
                                        // The silent and list-only flags are both cleared, so the
                                        // next load starts plain.
                                        next.copy(isLoading = false, isSilentReload = false, isListOnlyReload = false)
                                    } else {
                                        // A visible failure sets the error message and leaves
                                        // isListOnlyReload as it was.
                                        next.copy(isLoading = false, loadErrorMessage = "加载失败，请稍后再试")
                                    }
                                },
                                ifRight = { value ->
                                    val own = (value.myReview ?: next.ownReview)?.withOwnName()
                                    val public = withoutBlockedAuthors(value.reviews.filterNot { it.isOwn }, accountId)
                                    next.copy(
                                        ownReview = own,
                                        reviews = listOfNotNull(own?.takeIf { it.content.isNotBlank() })
                                            .plus(public)
                                            .distinctBy { it.id },
                                        pageIndex = value.pageIndex,
                                        hasMore = value.hasMore,
                                        isLoading = false,
                                        loadErrorMessage = null,
                                        isSilentReload = false,
                                        isListOnlyReload = false,
                                        isListRequested = true,
                                        isListPending = false,
                                        reviewCount = if (value.total > 0) value.total else next.reviewCount,
                                        reviewCountLoaded = next.reviewCountLoaded || value.total > 0,
                                    ).dropPanelsForMissingReviews()
                                },
                            )
                        }
                    }
                }
            }

            // The next page, appended without the reviews already shown.
            condition({ it.isLoadingMore }) {
                onEnter {
                    val start = snapshot
                    // Asks for the page after the last loaded one, so pageIndex 2 requests page 3
                    // of the sort captured at start.
                    val result = videoReviewsUseCase(start.videoId, start.pageIndex + 1, REVIEW_PAGE_SIZE, start.sortType)
                    val accountId = accountSessionTracker.snapshot().accountId
                    mutate {
                        // If the video, load token or sort changed since the request, the result
                        // is dropped and only the flag is cleared.
                        if (videoId != start.videoId || loadToken != start.loadToken || sortType != start.sortType) {
                            return@mutate copy(isLoadingMore = false)
                        }
                        // New entries skip own reviews, ids already shown and blocked authors
                        // before they are appended; a failure keeps the list and sets
                        // loadMoreErrorMessage.
                        result.fold(
                            ifLeft = { copy(isLoadingMore = false, loadMoreErrorMessage = "加载失败，请稍后再试") },
                            ifRight = { value ->
                                val known = reviews.mapTo(HashSet()) { it.id }
                                val more = withoutBlockedAuthors(value.reviews.filterNot { it.isOwn || it.id in known }, accountId)
                                copy(
                                    reviews = reviews + more,
                                    pageIndex = value.pageIndex,
                                    hasMore = value.hasMore,
                                    isLoadingMore = false,
                                    loadMoreErrorMessage = null,
                                )
                            },
                        )
                    }
                }
            }

            // Submit: the draft goes out; the new own review replaces the old one in place.
            condition({ it.isSubmitting }) {
                onEnter {
                    val start = snapshot
                    // Sends the rating and content captured at entry.
                    when (val result = submitVideoReviewUseCase(start.videoId, start.draftRating, start.draftContent)) {
                        is arrow.core.Either.Left -> {
                            // An authentication error asks for login as well as showing the error
                            // toast.
                            if (result.value is ReviewSubmitError.AuthenticationRequired) requestLogin()
                            emitEffect(ReviewSideEffect.ShowToast(result.value.toMessage()))
                            // Only the submitting flag is cleared, so the draft stays for another
                            // attempt.
                            mutate { copy(isSubmitting = false) }
                        }
                        is arrow.core.Either.Right -> {
                            val submission = result.value
                            val own = submission.review.copy(isOwn = true).withOwnName()
                                .keepingLaterPublishTime(start.ownReview)
                            // ReviewSubmitted is emitted before the state update, and even if the
                            // video has changed since.
                            emitEffect(ReviewSideEffect.ReviewSubmitted)
                            mutate {
                                // If the user has moved to another video, only the submitting flag
                                // is cleared.
                                if (videoId != start.videoId) return@mutate copy(isSubmitting = false)
                                // The new own review leads the list if it has text, and any older
                                // own entry or entry with the same id is removed. Score, rating
                                // count and review count come from the submission summary.
                                copy(
                                    ownReview = own,
                                    reviews = listOfNotNull(own.takeIf { it.content.isNotBlank() })
                                        .plus(reviews.filterNot { it.id == own.id || it.isOwn }),
                                    summary = summary.copy(score = submission.summary.score, ratingCount = submission.summary.ratingCount),
                                    reviewCount = submission.summary.reviewCount,
                                    reviewCountLoaded = true,
                                    hasRatedBefore = true,
                                    isEditorVisible = false,
                                    isEditorExpanded = false,
                                ).clearEditor()
                            }
                        }
                    }
                }
            }

            // Delete: the confirmed own review leaves the list and the summary loses its rating.
            condition({ it.deletingReviewId != null }) {
                onEnter {
                    // The id is read from the snapshot, and if it is null the step returns
                    // noChange.
                    val reviewId = snapshot.deletingReviewId ?: return@onEnter noChange()
                    // Both outcomes clear deletingReviewId, which ends this condition.
                    deleteVideoReviewUseCase(reviewId).fold(
                        ifLeft = {
                            emitEffect(ReviewSideEffect.ShowToast("删除失败，请稍后再试"))
                            mutate { copy(deletingReviewId = null) }
                        },
                        ifRight = {
                            emitEffect(ReviewSideEffect.ShowToast("已删除"))
                            mutate {
                                // Counts drop by one with a floor of zero: reviewCount 1 becomes
                                // 0, and 0 stays 0. The id is removed from both ownReview and the
                                // list.
                                copy(
                                    ownReview = ownReview?.takeIf { it.id != reviewId },
                                    reviews = reviews.filterNot { it.id == reviewId },
                                    reviewCount = (reviewCount - 1).coerceAtLeast(0),
                                    summary = summary.copy(ratingCount = (summary.ratingCount - 1).coerceAtLeast(0)),
                                    deletingReviewId = null,
                                ).clearEditor().dropPanelsForMissingReviews()
                            }
                        },
                    )
                }
            }

            // Report: a blocked author's reviews leave the list at once.
            condition({ it.isSubmittingReport }) {
                onEnter {
                    val start = snapshot
                    val review = start.reportReview
                    val reason = start.reportReason
                    // With no review or no reason, the report ends without a request.
                    if (review == null || reason == null) return@onEnter mutate { copy(isSubmittingReport = false) }
                    // The block flag is sent only as true; when it is false, null is sent.
                    reportVideoReviewUseCase(
                        review.id,
                        reason.reasonType,
                        start.reportDescription,
                        start.reportBlockUser.takeIf { it },
                    ).fold(
                        ifLeft = {
                            emitEffect(ReviewSideEffect.ShowToast("举报失败，请稍后再试"))
                            mutate { copy(isSubmittingReport = false) }
                        },
                        ifRight = { result ->
                            emitEffect(ReviewSideEffect.ShowToast("举报成功，我们会尽快处理"))
                            val blocked = start.reportBlockUser && result.success
                            if (blocked) blockedAuthorStore.record(accountSessionTracker.snapshot().accountId, review.authorId)
                            mutate {
                                // Blocking needs both the user's choice and a successful result;
                                // the author is then recorded for this account, and that author's
                                // reviews, except own ones, leave the list.
                                val rest = if (blocked) reviews.filterNot { it.authorId == review.authorId && !it.isOwn } else reviews
                                copy(reviews = rest, isSubmittingReport = false).clearReport().dropPanelsForMissingReviews()
                            }
                        },
                    )
                }
            }
        }
    }
}
