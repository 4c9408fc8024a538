/*
 * Creates a comment or a reply and returns the comment the repository hands back.
 */
package com.yy.myuko.shared.domain.comment.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.comment.repository.CommentRepository
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment

/** Posts a comment, or a reply when [parentId] is given. */
class PostCommentUseCase(private val repository: CommentRepository) {
    /**
     * A top-level comment leaves the four reply fields null; all arguments pass to createComment
     * in order, and its Either comes back unchanged.
     */
    suspend operator fun invoke(
        videoId: String,
        episodeNum: Int,
        content: String,
        parentId: String? = null,
        rootId: String? = null,
        replyToUserId: String? = null,
        replyToCommentId: String? = null,
    ): Either<DomainError, Comment> =
        repository.createComment(videoId, episodeNum, content, parentId, rootId, replyToUserId, replyToCommentId)
}
