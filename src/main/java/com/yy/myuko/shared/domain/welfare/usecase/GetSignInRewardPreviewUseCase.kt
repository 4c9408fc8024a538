package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.SignInCalendar

/** The sign-in calendar with the reward of each day. */
class GetSignInRewardPreviewUseCase(private val repository: WelfareRepository) {
    suspend operator fun invoke(): Either<WelfareError, SignInCalendar> = repository.getSignInRewardPreview()

    /** The same calendar, for callers that load it ahead of the page. */
    suspend fun loadSignInCalendar(): Either<WelfareError, SignInCalendar> = invoke()
}
