package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.ExchangeOrderStatus

/** The state of a coin exchange, looked up by its idempotency key. */
class GetExchangeOrderStatusUseCase(private val repository: WelfareRepository) {
    suspend operator fun invoke(idempotencyKey: String): Either<WelfareError, ExchangeOrderStatus> =
        repository.getExchangeOrderStatus(idempotencyKey)
}
