/*
 * Reports a comment with a reason, optionally blocking its author.
 */
package com.yy.myuko.shared.domain.comment.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.comment.repository.CommentRepository
import com.yy.myuko.shared.domain.report.ContentReportResult

class ReportCommentUseCase(private val repository: CommentRepository) {
    /**
     * reasonDetail defaults to an empty string and blockAuthor to null; the repository receives
     * both as given.
     */
    suspend operator fun invoke(
        commentId: String,
        reasonType: String,
        reasonDetail: String = "",
        blockAuthor: Boolean? = null,
    ): Either<DomainError, ContentReportResult> = repository.reportComment(commentId, reasonType, reasonDetail, blockAuthor)
}
