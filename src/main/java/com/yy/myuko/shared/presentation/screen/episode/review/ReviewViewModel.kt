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

private fun ReviewState.applySummaryUpdate(update: ReviewSummaryUpdate): ReviewState = copy(
        summary = summary.copy(
            score = update.score,
            ratingCount = update.ratingCount
        ),
        reviewCount = update.reviewCount,
        reviewCountLoaded = true
    )

private fun ReviewState.clearEditor(): ReviewState = copy(
        editingReviewId = null,
        draftRating = null,
        draftContent = "",
        showRatingPromptDialog = false,
        submitErrorMessage = null,
        isSubmitting = false,
        isDeleting = false
    )

private fun ReviewState.clearReport(): ReviewState = copy(
        reportReviewId = null,
        reportReason = "",
        isSubmittingReport = false,
        reportErrorMessage = null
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
private fun ReviewState.hasPendingDraftFor(review: VideoReview?): Boolean {
    return editingReviewId == review?.id &&
            (draftContent.isNotEmpty() || draftRating != null)
}

private fun ReviewState.hasEditedDraft(): Boolean {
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
private fun ReviewState.restartLoad(): ReviewState = copy(
        pageIndex = 1,
        hasMore = false,
        isLoading = true,
        loadErrorMessage = null,
        loadToken = loadToken + 1,
        sortSnapshots = emptyMap(),
        overrideApplied = false,
        isRefreshing = false,
        isLoadingMore = false,
        loadMoreErrorMessage = null
    )

private fun ReviewState.seededFrom(snapshot: ReviewOverviewSnapshot?): ReviewState {
    if (snapshot == null) return this
    return copy(
        summary = snapshot.summary,
        ownReview = snapshot.myReview,
        rewardGranted = snapshot.rewardGranted,
        hasRated = snapshot.hasRated || snapshot.myReview != null,
        hydratedOverviews = true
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
            overrideApplied = true,
            isRefreshing = false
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
        overrideApplied = true,
        isRefreshing = true
    ).dropPanelsForMissingReviews()
}

private fun ReviewSubmitError.toMessage(): String = when (this) {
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
