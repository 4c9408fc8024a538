/*
 * Fetches the sign-in calendar through the repository's reward-preview call, so it returns the
 * same data as GetSignInRewardPreviewUseCase.
 */
package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.SignInCalendar

/** The sign-in calendar of the current account. */
class GetSignInCalendarUseCase(private val repository: WelfareRepository) {
    suspend operator fun invoke(): Either<WelfareError, SignInCalendar> = repository.getSignInRewardPreview()
}
