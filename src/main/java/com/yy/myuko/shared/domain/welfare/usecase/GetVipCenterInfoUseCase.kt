/*
 * Loads the VIP centre info from the repository. A cached copy may answer unless forceRefresh is
 * true, and errors come back as a WelfareError Left.
 */
package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.VipCenterInfo

/** The VIP centre: level, expiry, coin balance and tiers. */
class GetVipCenterInfoUseCase(private val repository: WelfareRepository) {
    suspend operator fun invoke(forceRefresh: Boolean = false): Either<WelfareError, VipCenterInfo> =
        repository.getVipCenterInfo(forceRefresh)
}
