/*
 * Loads the coin-purchasable VIP plans from the repository. A cached copy may answer unless
 * forceRefresh is true, and failures come back as a Left.
 */
package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.VipPlansResult

/** The VIP plans that coins buy, grouped by level. */
class GetVipPlansUseCase(private val repository: WelfareRepository) {
    suspend operator fun invoke(forceRefresh: Boolean = false): Either<WelfareError, VipPlansResult> =
        repository.getVipPlans(forceRefresh)
}
