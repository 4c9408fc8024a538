package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.SubscribeResult

/** Buys a VIP plan with coins; [idempotencyKey] makes a retry count once. */
class SubscribeWithCoinsUseCase(private val repository: WelfareRepository) {
    suspend operator fun invoke(planId: String, idempotencyKey: String? = null): Either<WelfareError, SubscribeResult> =
        repository.subscribeWithCoins(planId, idempotencyKey)
}
