package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatusResult

/** Whether today's sign-in reward can still be doubled by an ad. */
class GetSignInDoubleStatusUseCase(private val repository: WelfareRepository) {
    suspend operator fun invoke(): Either<WelfareError, SignInDoubleStatusResult> = repository.getSignInDoubleStatus()
}
