/*
 * Holds the state of a video's review screen: rating summary, the user's own review, the paged
 * review list, editor draft, report dialog, menu and delete targets, and watch and reward gating.
 * All fields are read-only vals, so a change means building a new copy. Getters derive submit
 * eligibility, menu and report targets, hint visibility and the review lock from the stored
 * fields.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.yy.myuko.shared.domain.review.model.ReviewRating
import com.yy.myuko.shared.domain.review.model.ReviewSortType
import com.yy.myuko.shared.domain.review.model.ReviewSummary
import com.yy.myuko.shared.domain.review.model.VideoReview
import com.yy.myuko.shared.domain.review.usecase.ReviewRewardHint
import com.yy.myuko.shared.presentation.screen.episode.comment.ReportReason

/**
 * The defaults describe an empty, unloaded screen, and page numbering starts at 1.
 */
data class ReviewState(
    val videoId: String = "",
    val summary: ReviewSummary = ReviewSummary(),
    val ownReview: VideoReview? = null,
    val reviews: List<VideoReview> = emptyList(),
    val reviewCount: Int = 0,
    val reviewCountLoaded: Boolean = false,
    val sortType: ReviewSortType = ReviewSortType.Hot,
    val pageIndex: Int = 1,
    val hasMore: Boolean = false,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val loadErrorMessage: String? = null,
    val loadMoreErrorMessage: String? = null,
    val loadToken: Long = 0,
    val isLoggedIn: Boolean = false,
    val accountSessionGeneration: Long = 0,
    val isEditorVisible: Boolean = false,
    val isEditorExpanded: Boolean = false,
    val draftRating: ReviewRating? = null,
    val draftContent: String = "",
    val isContentOverLimit: Boolean = false,
    val editingReviewId: String? = null,
    val isSubmitting: Boolean = false,
    val deletingReviewId: String? = null,
    val menuReviewId: String? = null,
    val reportReviewId: String? = null,
    val reportReason: ReportReason? = null,
    val reportDescription: String = "",
    val reportBlockUser: Boolean = false,
    val isSubmittingReport: Boolean = false,
    val watchGate: ReviewWatchGate? = null,
    val rewardHint: ReviewRewardHint? = null,
    // When known, decides whether the reward hint is hidden; otherwise an own review hides it.
    val ownRewardGranted: Boolean? = null,
    val sortSnapshots: Map<ReviewSortType, ReviewSortSnapshot> = emptyMap(),
    val isListOnlyReload: Boolean = false,
    val isSilentReload: Boolean = false,
    val isListRequested: Boolean = false,
    val isListPending: Boolean = false,
    val hasRatedBefore: Boolean = false,
    val isSummaryKnown: Boolean = false,
    val pendingDeleteReviewId: String? = null,
) {
    // Only a chosen rating is required, so an empty draftContent still allows a submit.
    val canSubmit: Boolean
        get() = draftRating != null && !isSubmitting

    // True when the summary counts at least one rating or an own review exists, even if
    // ratingCount is 0.
    val hasAnyRating: Boolean
        get() = summary.ratingCount > 0 || ownReview != null

    // Looks the id up in the loaded reviews list only, so it yields null when the id is null or
    // that review is not in the list.
    val menuReview: VideoReview?
        get() = menuReviewId?.let { id -> reviews.firstOrNull { it.id == id } }

    // Resolved the same way as menuReview, by id within reviews.
    val reportReview: VideoReview?
        get() = reportReviewId?.let { id -> reviews.firstOrNull { it.id == id } }

    val visibleRewardHint: ReviewRewardHint?
        get() {
            val hint = rewardHint ?: return null
            // For example, with ownRewardGranted null and an own review the hint is hidden, while
            // with ownRewardGranted false it is shown even though an own review exists.
            return if (ownRewardGranted ?: (ownReview != null)) null else hint
        }

    // Locked only while the watch gate is closed and the user has no review or earlier rating.
    val isReviewLocked: Boolean
        get() = watchGate?.let { !it.isUnlocked && ownReview == null && !hasRatedBefore } ?: false
}
