/*
 * Fetches the current user's invite info from the welfare repository and passes its Either result
 * through unchanged.
 */
package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.InviteInfo

/** The user's invite code and invitations. */
class GetInviteInfoUseCase(private val repository: WelfareRepository) {
    suspend operator fun invoke(): Either<WelfareError, InviteInfo> = repository.getInviteInfo()
}
