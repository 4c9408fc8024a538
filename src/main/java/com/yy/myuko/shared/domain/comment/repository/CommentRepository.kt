package com.yy.myuko.shared.domain.comment.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.report.ContentReportResult
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment

/** Comments of an episode, their reply threads, likes and reports. Implemented in the data layer. */
interface CommentRepository {
    suspend fun getComments(
        videoId: String,
        episodeNum: Int,
        pageIndex: Int,
        pageSize: Int,
        sortBy: CommentSortType,
    ): Either<DomainError, CommentPage>

    suspend fun getReplies(
        rootId: String,
        pageIndex: Int,
        pageSize: Int,
        sortBy: CommentSortType,
    ): Either<DomainError, CommentPage>

    suspend fun createComment(
        videoId: String,
        episodeNum: Int,
        content: String,
        parentId: String? = null,
        rootId: String? = null,
        replyToUserId: String? = null,
        replyToCommentId: String? = null,
    ): Either<DomainError, Comment>

    suspend fun deleteComment(commentId: String): Either<DomainError, Unit>

    /** Flips the like of [commentId]; the result holds the new vote status (1 = liked) and like count. */
    suspend fun likeComment(commentId: String): Either<DomainError, CommentLikeResult>

    /** Takes back the like of [commentId]. */
    suspend fun dislikeComment(commentId: String): Either<DomainError, CommentLikeResult>

    /** Whether the signed-in user has liked [commentId] on the server. */
    suspend fun getCommentLikedStatus(commentId: String): Either<DomainError, Boolean>

    suspend fun reportComment(
        commentId: String,
        reasonType: String,
        reasonDetail: String,
        blockAuthor: Boolean?,
    ): Either<DomainError, ContentReportResult>

    /** Comments the signed-in user wrote. */
    suspend fun getMyComments(): Either<DomainError, List<Comment>>

    /** Forgets what is held of [videoId]'s comments, so the next read goes to the server. */
    fun invalidateComments(videoId: String) {}

    /** Whether the comment section is switched on (true when the switch cannot be read). */
    suspend fun isCommentEnabled(): Boolean
}
