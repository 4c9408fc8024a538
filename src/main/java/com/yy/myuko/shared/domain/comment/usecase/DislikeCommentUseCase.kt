/*
 * Takes back the user's like on a comment and returns the repository's new like state unchanged.
 */
package com.yy.myuko.shared.domain.comment.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.comment.repository.CommentLikeResult
import com.yy.myuko.shared.domain.comment.repository.CommentRepository

class DislikeCommentUseCase(private val repository: CommentRepository) {
    suspend operator fun invoke(commentId: String): Either<DomainError, CommentLikeResult> = repository.dislikeComment(commentId)
}
