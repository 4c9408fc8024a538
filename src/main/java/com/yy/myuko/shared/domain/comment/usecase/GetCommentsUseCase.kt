/*
 * Loads one page of an episode's comments.
 */
package com.yy.myuko.shared.domain.comment.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.comment.repository.CommentPage
import com.yy.myuko.shared.domain.comment.repository.CommentRepository
import com.yy.myuko.shared.domain.comment.repository.CommentSortType

class GetCommentsUseCase(private val repository: CommentRepository) {
    /**
     * Defaults: first page, 10 comments, HOT order; every argument goes to getComments in the same
     * order.
     */
    suspend operator fun invoke(
        videoId: String,
        episodeNum: Int,
        pageNum: Int = 1,
        pageSize: Int = 10,
        sortBy: CommentSortType = CommentSortType.HOT,
    ): Either<DomainError, CommentPage> = repository.getComments(videoId, episodeNum, pageNum, pageSize, sortBy)
}
