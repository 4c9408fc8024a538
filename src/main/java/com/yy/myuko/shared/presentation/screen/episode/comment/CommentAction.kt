/*
 * Defines what goes into and comes out of the comment panel's view model. CommentAction values ask
 * CommentViewModel to load, sort, like, post, delete, report, open menus and edit drafts.
 * CommentEffect values come back for things that happen once: a message, a clipboard copy, a
 * posted top-level comment or a resolved report.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import com.yy.myuko.shared.domain.report.ContentReportResult
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment

/** What the comment panel asks [CommentViewModel] to do. */
sealed interface CommentAction {
    /**
     * The video id and episode number together pick the comment list the panel works on.
     */
    data class Init(val videoId: String, val episodeNum: Int) : CommentAction
    data object Refresh : CommentAction
    data class ChangeSortBy(val sortBy: CommentSortType) : CommentAction
    data class ChangeReplySortBy(val sortBy: CommentSortType) : CommentAction
    data object LoadMore : CommentAction
    data class ToggleLike(val commentId: String) : CommentAction
    data class PostComment(val content: String) : CommentAction
    data class PostReply(
        val content: String,
        val parentId: String,
        val rootId: String,
        val replyToUserId: String,
        val replyToUserName: String,
        val replyToCommentId: String,
    ) : CommentAction
    /**
     * Deletion is split into RequestDeleteComment, then DeleteComment or CancelDeleteComment, so a
     * delete can be asked for first and then confirmed or dropped.
     */
    data class RequestDeleteComment(val commentId: String) : CommentAction
    data object CancelDeleteComment : CommentAction
    data class DeleteComment(val commentId: String) : CommentAction
    /**
     * pageIndex is 1 when not given, so the first page of replies is page 1.
     */
    data class LoadReplies(val commentId: String, val pageIndex: Int = 1) : CommentAction
    data class ShowInput(val replyTarget: ReplyTargetContext? = null) : CommentAction
    data object HideInput : CommentAction
    data object DismissInputFocus : CommentAction
    data class ShowDetail(val comment: Comment) : CommentAction
    data object CloseDetail : CommentAction
    data class ShowReport(val comment: Comment) : CommentAction
    data class UpdateReportReason(val reason: ReportReason) : CommentAction
    data class UpdateReportDescription(val description: String) : CommentAction
    data class UpdateReportBlockUser(val blockUser: Boolean) : CommentAction
    /**
     * Report carries the comment, reason, description and block choice itself, apart from the
     * Update actions that edit the form field by field.
     */
    data class Report(
        val comment: Comment,
        val reason: ReportReason,
        val description: String,
        val blockUser: Boolean,
    ) : CommentAction
    data object DismissReport : CommentAction
    /** Another panel's account blocked [authorId]; drops that author's comments here too. */
    data class InternalRemoveCommentsByAuthor(val accountId: String, val authorId: String) : CommentAction
    data class ShowMenu(val commentId: String) : CommentAction
    data object HideMenu : CommentAction
    data class CopyComment(val comment: String) : CommentAction
    /**
     * draftKey names the draft being edited, matching the draftKey that CommentInputComponent
     * binds its field to.
     */
    data class UpdateDraft(val draftKey: String, val text: String) : CommentAction
}

/** One-off events of [CommentViewModel]. */
sealed interface CommentEffect {
    data class ShowMessage(val message: String) : CommentEffect
    data class CopyToClipboard(val text: String) : CommentEffect
    /** A top-level comment was posted; the episode page refreshes its comment count. */
    data object CommentPosted : CommentEffect
    /** A report went through for [accountId]; other panels drop what it removed. */
    data class ReportResolved(val accountId: String, val result: ContentReportResult) : CommentEffect
}
