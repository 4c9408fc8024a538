/*
 * Fetches the welfare hub by passing straight through to the repository, which returns either a
 * WelfareError or the hub.
 */
package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.WelfareHub

/** The activities of the welfare hub. */
class GetWelfareHubUseCase(private val repository: WelfareRepository) {
    suspend operator fun invoke(): Either<WelfareError, WelfareHub> = repository.getWelfareHub()
}
