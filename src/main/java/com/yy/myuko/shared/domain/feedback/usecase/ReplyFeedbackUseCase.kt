/*
 * Posts a reply under an existing feedback; a repository DomainError is converted to FeedbackError
 * and success carries no value.
 */
package com.yy.myuko.shared.domain.feedback.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.feedback.FeedbackRepository
import com.yy.myuko.shared.domain.feedback.error.FeedbackError
import com.yy.myuko.shared.domain.feedback.error.toFeedbackError
import com.yy.myuko.shared.domain.feedback.model.ReplyFeedbackInput

/** 在一条反馈下追加回复。 */
class ReplyFeedbackUseCase(
    private val repository: FeedbackRepository,
) {
    suspend operator fun invoke(input: ReplyFeedbackInput): Either<FeedbackError, Unit> =
        repository.replyFeedback(input).mapLeft { it.toFeedbackError() }
}
