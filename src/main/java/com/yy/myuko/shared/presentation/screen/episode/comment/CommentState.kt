/*
 * Immutable snapshot of an episode's comment panel: list paging and sort, the open reply thread,
 * the report form, the comment menu and per-key drafts. The derived properties find the menu's
 * comment by searching either the open detail thread or the whole list, then report whether it can
 * be reported and whether it belongs to the current user.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment

data class CommentState(
    val videoId: String = "",
    val episodeNum: Int = 1,
    val comments: List<Comment> = emptyList(),
    val totalCount: Int = 0,
    val totalCountLoaded: Boolean = false,
    val isLoaded: Boolean = false,
    val isInitialLoadInProgress: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isPullToRefresh: Boolean = false,
    val isSortingComments: Boolean = false,
    val pageIndex: Int = 1,
    val hasMore: Boolean = true,
    val commentEnabled: Boolean = true,
    val sortBy: CommentSortType = CommentSortType.HOT,
    val isInputVisible: Boolean = false,
    val inputFocusRequestCount: Long = 0L,
    val detailComment: Comment? = null,
    val replyTargetContext: ReplyTargetContext? = null,
    val replySortBy: CommentSortType = CommentSortType.HOT,
    val replyPageIndex: Int = 1,
    val replyHasMore: Boolean = true,
    val isLoadingReplies: Boolean = false,
    /** The open thread shows its first reply page only (set whenever the thread restarts). */
    val detailReplyFirstPageMode: Boolean = true,
    val reportTargetComment: Comment? = null,
    val reportReason: ReportReason? = null,
    val reportDescription: String = "",
    val reportBlockUser: Boolean = false,
    val pendingDeleteCommentId: String? = null,
    val menuVisibleCommentId: String? = null,
    val currentUserId: String = "",
    val drafts: Map<String, CommentDraft> = emptyMap(),
    val postingDraftKeys: Set<String> = emptySet(),
    val loadError: String? = null,
    val loadMoreFailed: Boolean = false
) {
    /**
     * The detail comment's id wins over the reply target's root, so detail "c1" with reply root
     * "c9" gives "c1". It is null only when neither is set.
     */
    val activeReplyRoot: String?
        get() = detailComment?.id ?: replyTargetContext?.rootId

    /**
     * This is false when no menu is open, when the target is not found, or when canReport is not
     * true.
     */
    val canReportMenuTarget: Boolean
        get() = menuTargetComment?.canReport == true

    // While a comment's detail view is open, the menu only searches that thread.
    val menuSearchTree: List<Comment>
        get() = detailComment?.let { listOf(it) } ?: comments

    /**
     * This is null when no menu id is set or when findCommentById finds no match in
     * menuSearchTree.
     */
    val menuTargetComment: Comment?
        get() = menuVisibleCommentId?.let { menuSearchTree.findCommentById(it) }

    /**
     * The fallback after the elvis runs only when menuTargetComment?.isSelf yields null. It then
     * requires a non-blank currentUserId equal to the target's userId.
     */
    val isMenuOwnedByCurrentUser: Boolean
        get() = menuTargetComment?.isSelf ?: (currentUserId.isNotBlank() && menuTargetComment?.userId == currentUserId)
}
