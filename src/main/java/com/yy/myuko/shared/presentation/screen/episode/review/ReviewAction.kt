/*
 * Defines the closed set of events a review screen can send, each as an immutable value carrying
 * only its own payload. The events cover loading and paging, sorting, a rating and text editor,
 * likes, a per-review menu, delete confirmation and a report form. Data classes compare by their
 * fields, while data objects are singletons.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.yy.myuko.shared.domain.review.model.ReviewRating
import com.yy.myuko.shared.domain.review.model.ReviewSortType
import com.yy.myuko.shared.presentation.screen.episode.comment.ReportReason

/**
 * Because the interface is sealed, a when over it can be exhaustive, so adding a subtype makes
 * every such when fail to compile until the new case is handled.
 */
sealed interface ReviewAction {
    data class Init(val videoId: String) : ReviewAction

    data object PageVisible : ReviewAction

    data object Retry : ReviewAction

    data object LoadMore : ReviewAction

    data class SelectSort(val sortType: ReviewSortType) : ReviewAction

    /**
     * The rating defaults to null, so OpenEditor() opens with no rating chosen.
     */
    data class OpenEditor(val preselectedRating: ReviewRating? = null) : ReviewAction

    data object DismissEditor : ReviewAction

    data object ToggleEditorExpanded : ReviewAction

    data class SelectRating(val rating: ReviewRating) : ReviewAction

    data class ChangeContent(val content: String) : ReviewAction

    data object Submit : ReviewAction

    data class ToggleLike(val reviewId: String) : ReviewAction

    data class ShowMenu(val reviewId: String) : ReviewAction

    data object DismissMenu : ReviewAction

    data class Edit(val reviewId: String) : ReviewAction

    data class Delete(val reviewId: String) : ReviewAction

    /**
     * Neither ConfirmDelete nor CancelDelete carries a reviewId, so the review they refer to comes
     * from outside this action.
     */
    data object ConfirmDelete : ReviewAction

    data object CancelDelete : ReviewAction

    data class ShowReport(val reviewId: String) : ReviewAction

    data object DismissReport : ReviewAction

    data class UpdateReportReason(val reason: ReportReason) : ReviewAction

    data class UpdateReportDescription(val description: String) : ReviewAction

    data class UpdateReportBlockUser(val blockUser: Boolean) : ReviewAction

    data object SubmitReport : ReviewAction

    /**
     * Pairs a like outcome with the sessionGeneration value it was produced under; likeCount may
     * be null, so a receiver cannot count on a number being present.
     */
    data class InternalLikeApplied(
        val reviewId: String,
        val isLiked: Boolean,
        val likeCount: Long?,
        val sessionGeneration: Long,
    ) : ReviewAction
}
