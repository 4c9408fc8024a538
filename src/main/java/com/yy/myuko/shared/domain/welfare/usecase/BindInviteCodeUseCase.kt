package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.BindInviteCodeResult

/** Binds the code of the user who invited this one. */
class BindInviteCodeUseCase(private val repository: WelfareRepository) {
    suspend operator fun invoke(code: String): Either<WelfareError, BindInviteCodeResult> =
        repository.bindInviteCode(code.trim())
}
