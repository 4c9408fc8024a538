/*
 * Loads a page of coin records and turns repository errors into CoinError.
 */
package com.yy.myuko.shared.domain.coin.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.shared.domain.coin.CoinRepository
import com.yy.myuko.shared.domain.coin.error.CoinError
import com.yy.myuko.shared.domain.coin.model.CoinRecordFilter
import com.yy.myuko.shared.domain.coin.model.CoinRecordListResult

/** 分页拉取金币流水（页码从 1 开始）。 */
class GetCoinRecordsUseCase(
    private val repository: CoinRepository,
) {
    /**
     * Only DomainError.Network.Unauthorized becomes UserNotLoggedIn; any other error is converted
     * to a GenericError and wrapped in Generic.
     */
    suspend operator fun invoke(
        pageIndex: Int,
        filteredType: CoinRecordFilter = CoinRecordFilter.ALL,
    ): Either<CoinError, CoinRecordListResult> =
        repository.getCoinRecords(pageIndex, filteredType).mapLeft { error ->
            if (error == DomainError.Network.Unauthorized) return@mapLeft CoinError.UserNotLoggedIn
            // Generic carries both the message and the full GenericError it came from.
            val generic = error.toGenericError()
            CoinError.Generic(generic.message, generic)
        }
}
