/*
 * Fetches one page of the user's feedback and converts a repository DomainError to FeedbackError;
 * the page number is passed through unchanged.
 */
package com.yy.myuko.shared.domain.feedback.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.feedback.FeedbackRepository
import com.yy.myuko.shared.domain.feedback.error.FeedbackError
import com.yy.myuko.shared.domain.feedback.error.toFeedbackError
import com.yy.myuko.shared.domain.feedback.model.FeedbackListResult

/** 分页拉取我的反馈。 */
class GetFeedbackListUseCase(
    private val repository: FeedbackRepository,
) {
    suspend operator fun invoke(page: Int): Either<FeedbackError, FeedbackListResult> =
        repository.getFeedbackList(page).mapLeft { it.toFeedbackError() }
}
