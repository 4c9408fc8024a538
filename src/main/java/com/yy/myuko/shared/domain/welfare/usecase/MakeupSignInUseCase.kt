package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.SignInMakeupPrivilege
import com.yy.myuko.shared.domain.welfare.SignInMakeupPrivilegePolicy
import com.yy.myuko.shared.domain.welfare.model.MakeupResult

/** Makes up a missed sign-in day; [privilege] tells what the user may skip on the way. */
class MakeupSignInUseCase(
    private val repository: WelfareRepository,
    private val policy: SignInMakeupPrivilegePolicy,
) {
    fun privilege(): SignInMakeupPrivilege = policy.privilege()

    /** [day] is the day to make up; null lets the server take the latest missed one. */
    suspend operator fun invoke(day: Int? = null): Either<WelfareError, MakeupResult> = repository.makeupSignIn(day)
}
