/*
 * Declares the paged read of the user's coin records, filtered to income, expense or all; failures
 * come back as DomainError.
 */
package com.yy.myuko.shared.domain.coin

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.coin.model.CoinRecordFilter
import com.yy.myuko.shared.domain.coin.model.CoinRecordListResult

/** 金币流水。实现在 data 层。 */
interface CoinRepository {
    suspend fun getCoinRecords(page: Int, filter: CoinRecordFilter): Either<DomainError, CoinRecordListResult>
}
