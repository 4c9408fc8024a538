/*
 * Loads the selectable feedback types; a successful list passes through and a DomainError becomes
 * a FeedbackError through toFeedbackError.
 */
package com.yy.myuko.shared.domain.feedback.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.feedback.FeedbackRepository
import com.yy.myuko.shared.domain.feedback.error.FeedbackError
import com.yy.myuko.shared.domain.feedback.error.toFeedbackError
import com.yy.myuko.shared.domain.feedback.model.FeedbackType

/** 可选的反馈类型。 */
class GetFeedbackTypesUseCase(
    private val repository: FeedbackRepository,
) {
    suspend operator fun invoke(): Either<FeedbackError, List<FeedbackType>> =
        repository.getFeedbackTypes().mapLeft { it.toFeedbackError() }
}
