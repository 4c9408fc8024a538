/*
 * Fetches one page of replies for a feedback id and maps a DomainError failure to FeedbackError;
 * the page number is passed through unchanged.
 */
package com.yy.myuko.shared.domain.feedback.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.feedback.FeedbackRepository
import com.yy.myuko.shared.domain.feedback.error.FeedbackError
import com.yy.myuko.shared.domain.feedback.error.toFeedbackError
import com.yy.myuko.shared.domain.feedback.model.FeedbackReplyListResult

/** 分页拉取一条反馈的回复。 */
class GetFeedbackRepliesUseCase(
    private val repository: FeedbackRepository,
) {
    suspend operator fun invoke(feedbackId: String, page: Int): Either<FeedbackError, FeedbackReplyListResult> =
        repository.getFeedbackReplies(feedbackId, page).mapLeft { it.toFeedbackError() }
}
