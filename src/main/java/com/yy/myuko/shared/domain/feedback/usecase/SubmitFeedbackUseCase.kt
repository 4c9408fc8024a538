/*
 * Submits new feedback from the given input and converts a repository DomainError into
 * FeedbackError; success carries no value.
 */
package com.yy.myuko.shared.domain.feedback.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.feedback.FeedbackRepository
import com.yy.myuko.shared.domain.feedback.error.FeedbackError
import com.yy.myuko.shared.domain.feedback.error.toFeedbackError
import com.yy.myuko.shared.domain.feedback.model.SubmitFeedbackInput

/** 提交一条反馈。 */
class SubmitFeedbackUseCase(
    private val repository: FeedbackRepository,
) {
    suspend operator fun invoke(input: SubmitFeedbackInput): Either<FeedbackError, Unit> =
        repository.submitFeedback(input).mapLeft { it.toFeedbackError() }
}
