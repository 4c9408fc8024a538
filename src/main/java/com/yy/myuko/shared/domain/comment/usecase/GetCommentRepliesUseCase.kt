/*
 * Loads one page of a comment's reply thread.
 */
package com.yy.myuko.shared.domain.comment.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.comment.repository.CommentPage
import com.yy.myuko.shared.domain.comment.repository.CommentRepository
import com.yy.myuko.shared.domain.comment.repository.CommentSortType

class GetCommentRepliesUseCase(private val repository: CommentRepository) {
    /**
     * Defaults: first page, 20 replies, HOT order; every argument goes to getReplies unchanged.
     */
    suspend operator fun invoke(
        rootId: String,
        pageNum: Int = 1,
        pageSize: Int = 20,
        sortBy: CommentSortType = CommentSortType.HOT,
    ): Either<DomainError, CommentPage> = repository.getReplies(rootId, pageNum, pageSize, sortBy)
}
