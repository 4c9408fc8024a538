/*
 * Pure ReviewState transforms for the review screen: resetting the editor and report panels,
 * merging the user's own review ahead of public ones, switching sort order with cached pages for
 * each sort, and applying like toggles. switchSort and withLikeApplied reuse unchanged review
 * instances, and withLikeApplied returns the same state object when nothing changed.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.yy.myuko.shared.domain.review.ReviewOverviewSnapshot
import com.yy.myuko.shared.domain.review.error.ReviewSubmitError
import com.yy.myuko.shared.domain.review.model.ReviewSortType
import com.yy.myuko.shared.domain.review.model.ReviewSummaryUpdate
import com.yy.myuko.shared.domain.review.model.VideoReview
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.data.review.local.DetailReviewOverviewSnapshots
import com.yy.myuko.shared.data.video.local.DetailFirstFrameSnapshots
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.domain.profile.ProfileRepository
import com.yy.myuko.shared.domain.report.BlockedAuthorStore
import com.yy.myuko.shared.domain.review.ReviewWatchGateConfig
import com.yy.myuko.shared.domain.review.ReviewWatchGateConfigRepository
import com.yy.myuko.shared.domain.review.ReviewWatchProgressStore
import com.yy.myuko.shared.domain.review.usecase.DeleteVideoReviewUseCase
import com.yy.myuko.shared.domain.review.usecase.GetReviewRewardHintUseCase
import com.yy.myuko.shared.domain.review.usecase.GetVideoReviewOverviewUseCase
import com.yy.myuko.shared.domain.review.usecase.GetVideoReviewsUseCase
import com.yy.myuko.shared.domain.review.usecase.LikeVideoReviewUseCase
import com.yy.myuko.shared.domain.review.usecase.ReportVideoReviewUseCase
import com.yy.myuko.shared.domain.review.usecase.SubmitVideoReviewUseCase
import com.yy.myuko.shared.presentation.report.AccountSessionTracker
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

private fun ReviewState.applySummaryUpdate(update: ReviewSummaryUpdate): ReviewState = copy(
        summary = summary.copy(
            score = update.score,
            ratingCount = update.ratingCount
        ),
        reviewCount = update.reviewCount,
        reviewCountLoaded = true
    )

internal fun ReviewState.clearEditor(): ReviewState = copy(
        editingReviewId = null,
        draftRating = null,
        draftContent = "",
        isEditorVisible = false,
        isSubmitting = false
    )

internal fun ReviewState.clearReport(): ReviewState = copy(
        reportReviewId = null,
        reportReason = null,
        reportDescription = "",
        reportBlockUser = false,
        isSubmittingReport = false
    )

/**
 * Closes the menu and report panels whose review is no longer in reviews, but a report that is
 * still being submitted stays open.
 */
fun ReviewState.dropPanelsForMissingReviews(): ReviewState {
    val availableIds = reviews.mapTo(HashSet()) { it.id }

    val state = if (menuReviewId != null && menuReviewId !in availableIds) {
        copy(menuReviewId = null)
    } else {
        this
    }

    return if (
        reportReviewId != null &&
        reportReviewId !in availableIds &&
        !isSubmittingReport
    ) {
        state.clearReport()
    } else {
        state
    }
}

/**
 * The draft must belong to this review and hold content or a rating. A null review matches only
 * when editingReviewId is also null.
 */
internal fun ReviewState.hasPendingDraftFor(review: VideoReview?): Boolean {
    return editingReviewId == review?.id &&
            (draftContent.isNotEmpty() || draftRating != null)
}

internal fun ReviewState.hasEditedDraft(): Boolean {
    // original is null unless the edited review is the own review, so a new draft is compared
    // against no rating and empty content; for example, draftRating 4 with no original counts as
    // edited.
    val original = ownReview?.takeIf { it.id == editingReviewId }

    return draftRating != original?.rating ||
            draftContent != original?.content.orEmpty()
}

/**
 * The own review goes first only if its content is not blank. distinctBy keeps the first
 * occurrence, so it wins over a public copy with the same id.
 */
private fun mergeReviews(
    ownReview: VideoReview?,
    publicReviews: List<VideoReview>
): List<VideoReview> = listOfNotNull(
    ownReview?.takeIf { it.content.isNotBlank() },
    *publicReviews.toTypedArray()
).distinctBy { it.id }

fun VideoReview.keepingLaterPublishTime(
    current: VideoReview?
): VideoReview {
    // Keeps the later timestamp for the same review: with current at 2000 and this at 1000, the
    // result is a copy stamped 2000. A different id or a null current returns this unchanged.
    if (current?.id != id || current.createdAtMillis <= createdAtMillis) {
        return this
    }

    return copy(createdAtMillis = current.createdAtMillis)
}

/**
 * Restarts from page 1, increments loadToken and discards every cached sort snapshot.
 */
internal fun ReviewState.restartLoad(): ReviewState = copy(
        pageIndex = 1,
        hasMore = false,
        isLoading = true,
        loadErrorMessage = null,
        loadToken = loadToken + 1,
        sortSnapshots = emptyMap(),
        isListOnlyReload = false,
        isSilentReload = false,
        isLoadingMore = false,
        loadMoreErrorMessage = null
    )

internal fun ReviewState.seededFrom(snapshot: ReviewOverviewSnapshot?): ReviewState {
    if (snapshot == null) return this
    return copy(
        summary = snapshot.summary,
        ownReview = snapshot.myReview,
        ownRewardGranted = snapshot.rewardGranted,
        hasRatedBefore = snapshot.hasRated || snapshot.myReview != null,
        isSummaryKnown = true
    )
}

fun ReviewState.switchSort(
    target: ReviewSortType,
    visibleOnly: (List<VideoReview>) -> List<VideoReview>
): ReviewState {
    // The current list is cached under the current sort only when it finished loading without
    // error, so a partial or failed page never becomes a snapshot.
    val cachedSnapshots = if (
        !isLoading &&
        loadErrorMessage == null
    ) {
        sortSnapshots + (
                sortType to ReviewSortSnapshot(
                    reviews = reviews,
                    pageIndex = pageIndex,
                    hasMore = hasMore
                )
                )
    } else {
        sortSnapshots
    }

    val snapshot = cachedSnapshots[target]

    // With no cached page for the target, a blank load starts from page 1.
    if (snapshot == null) {
        return copy(
            sortType = target,
            pageIndex = 1,
            hasMore = false,
            isLoading = true,
            loadErrorMessage = null,
            loadToken = loadToken + 1,
            isLoadingMore = false,
            loadMoreErrorMessage = null,
            sortSnapshots = cachedSnapshots,
            isListOnlyReload = true,
            isSilentReload = false
        )
    }

    val currentReviewsById = reviews
        .associateBy(VideoReview::id)

    // Own entries are dropped here and added back by mergeReviews. Other entries take the current
    // copy where one exists, so likes applied after caching survive.
    val freshReviews = snapshot.reviews
        .filterNot(VideoReview::isOwn)
        .map { review ->
            currentReviewsById[review.id] ?: review
        }
    val visiblePublicReviews = visibleOnly(freshReviews)

    // Cached pages show immediately while a refresh runs under a new loadToken.
    return copy(
        sortType = target,
        pageIndex = snapshot.pageIndex,
        hasMore = snapshot.hasMore,
        isLoading = true,
        loadErrorMessage = null,
        loadToken = loadToken + 1,
        isLoadingMore = false,
        loadMoreErrorMessage = null,
        reviews = mergeReviews(
            ownReview = ownReview,
            publicReviews = visiblePublicReviews
        ),
        sortSnapshots = cachedSnapshots,
        isListOnlyReload = true,
        isSilentReload = true
    ).dropPanelsForMissingReviews()
}

internal fun ReviewSubmitError.toMessage(): String = when (this) {
    ReviewSubmitError.MissingRating -> "请先打个分"
    is ReviewSubmitError.ContentTooLong -> "影评最多 $maxLength 字"
    is ReviewSubmitError.Failed -> message
    is ReviewSubmitError.AuthenticationRequired -> "登录状态已失效，请重新登录"
}

fun ReviewState.withLikeApplied(
    reviewId: String,
    liked: Boolean,
    serverCount: Long?
): ReviewState {
    fun VideoReview.apply(): VideoReview {
        if (id != reviewId) return this
        // serverCount wins when given. Otherwise the count moves by one and never drops below
        // zero; for example, unliking at 0 stays 0.
        val newCount = serverCount ?: when {
            isLiked == liked -> likeCount
            liked -> likeCount + 1
            else -> (likeCount - 1).coerceAtLeast(0)
        }
        return if (isLiked == liked && likeCount == newCount) this
        else copy(isLiked = liked, likeCount = newCount)
    }

    val nextReviews = reviews.map { it.apply() }
    val nextOwn = ownReview?.apply()
    // map keeps the list size, so comparing each index by reference shows whether any review
    // changed; if none did, the original state is returned.
    if (nextOwn === ownReview && nextReviews.indices.all { nextReviews[it] === reviews[it] }) return this
    return copy(ownReview = nextOwn, reviews = nextReviews)
}

/**
 * Dependencies are resolved through Koin on first access. All review logic is wired into
 * ReviewStateMachineSpec at construction, and this class only exposes that spec's initialize and
 * spec.
 */
class ReviewViewModel : StateMachineMviViewModel<ReviewState, ReviewAction, ReviewSideEffect>(),
    KoinComponent {

    private val authRepository: AuthRepository by inject()
    private val profileRepository: ProfileRepository by inject()
    private val loginOverlay: LoginOverlay by inject()
    private val videoReviewOverviewUseCase: GetVideoReviewOverviewUseCase by inject()
    private val videoReviewsUseCase: GetVideoReviewsUseCase by inject()
    private val submitVideoReviewUseCase: SubmitVideoReviewUseCase by inject()
    private val deleteVideoReviewUseCase: DeleteVideoReviewUseCase by inject()
    private val likeVideoReviewUseCase: LikeVideoReviewUseCase by inject()
    private val reportVideoReviewUseCase: ReportVideoReviewUseCase by inject()
    private val blockedAuthorStore: BlockedAuthorStore by inject()

    // Optional dependencies: resolved from the root scope and null when not registered.
    private val watchGateConfigRepository: ReviewWatchGateConfigRepository? by lazy {
        // Reading the optional dependency lazily keeps the root-scope lookup out of construction
        // unless something touches it there.
        getKoin().scopeRegistry.rootScope.getOrNull()
    }
    private val watchProgressStore: ReviewWatchProgressStore? by lazy {
        getKoin().scopeRegistry.rootScope.getOrNull()
    }
    private val reviewRewardHintUseCase: GetReviewRewardHintUseCase? by lazy {
        getKoin().scopeRegistry.rootScope.getOrNull()
    }
    /**
     * Must stay declared above machine, because Kotlin runs property initializers in order and
     * machine reads this field. It is seeded with the login state current at construction.
     */
    private val accountSessionTracker = AccountSessionTracker(
        authRepository.loginState.value,
    )
    /**
     * The login lambdas read authRepository.loginState.value on each call, so they see later
     * logins instead of the state at construction. Passing watchProgressStore here runs its
     * root-scope lookup during construction, while the other two optional lookups wait until their
     * lambdas first run. With no gate config repository registered, the gate flow emits
     * ReviewWatchGateConfig.Default once and completes.
     */
    private val machine = ReviewStateMachineSpec(
        loginStateFlow = { authRepository.loginState },
        isLoggedIn = { authRepository.loginState.value is LoginState.LoggedIn },
        currentLogin = { authRepository.loginState.value },
        showLoginForReview = {
            loginOverlay.show(LoginEvent.Generic(message = "登录后即可评分和发布影评"))
        },
        videoReviewOverviewUseCase = videoReviewOverviewUseCase,
        videoReviewsUseCase = videoReviewsUseCase,
        submitVideoReviewUseCase = submitVideoReviewUseCase,
        deleteVideoReviewUseCase = deleteVideoReviewUseCase,
        likeVideoReviewUseCase = likeVideoReviewUseCase,
        reportVideoReviewUseCase = reportVideoReviewUseCase,
        emitEffect = ::emitEffect,
        dispatchAction = { action -> dispatchAction(action) },
        blockedAuthorStore = blockedAuthorStore,
        accountSessionTracker = accountSessionTracker,
        ownNameResolver = { accountId ->
            // A cached profile only counts when its id matches the requested account (blank ids always match).
            profileRepository.cachedProfileOf(accountId)
                ?.takeIf { profile ->
                    accountId.isBlank() || profile.id.isBlank() || profile.id == accountId
                }
                ?.name
                .orEmpty()
        },
        watchGateConfigFlow = {
            watchGateConfigRepository?.let { repo ->
                flow { repo.config.collect { emit(it) } }
            } ?: flowOf(ReviewWatchGateConfig.Default)
        },
        watchProgressSnapshot = watchProgressStore,
        reviewRewardHint = { reviewRewardHintUseCase?.invoke() },
        allowAutoReplyPrefillReset = true,
        overviewSnapshotRepository = DetailFirstFrameSnapshots.fromKoinOrNull()
            ?.let(::DetailReviewOverviewSnapshots),
    )

    /**
     * Both hooks come from machine, which is initialized above; moving these above machine would
     * dereference it while it is still null.
     */
    override val initialize: (FlowReduxStateMachineFactory<ReviewState, ReviewAction>.() -> Unit)? =
        machine.initialize
    override val spec: (FlowReduxBuilder<ReviewState, ReviewAction>.() -> Unit) =
        machine.spec
}
