package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.ClaimResult

/** Claims an activity's reward, with a promo code where the activity asks for one. */
class ClaimActivityUseCase(private val repository: WelfareRepository) {
    suspend operator fun invoke(activityId: String, promoCode: String? = null): Either<WelfareError, ClaimResult> =
        repository.claimActivity(activityId, promoCode)
}
