/*
 * Signs in for today by delegating to the repository, which returns either a WelfareError or the
 * sign-in result.
 */
package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.SignInResult

/** Signs in for today. */
class SignInUseCase(private val repository: WelfareRepository) {
    suspend operator fun invoke(): Either<WelfareError, SignInResult> = repository.signIn()
}
