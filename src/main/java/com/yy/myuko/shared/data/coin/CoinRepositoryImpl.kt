/*
 * Fetches one page of coin records at a fixed page size of 20 and maps it to the domain result.
 */
package com.yy.myuko.shared.data.coin

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.coin.api.CoinApi
import com.yy.myuko.shared.data.coin.mapper.toDomain
import com.yy.myuko.shared.domain.coin.CoinRepository
import com.yy.myuko.shared.domain.coin.model.CoinRecordFilter
import com.yy.myuko.shared.domain.coin.model.CoinRecordListResult

/** [CoinRepository] 的实现：按筛选取一页金币流水。 */
class CoinRepositoryImpl(
    private val api: CoinApi,
) : CoinRepository {
    /**
     * The filter's ordinal is sent as the type, so CoinRecordFilter's declaration order must match
     * the API codes 0 all, 1 income, 2 expense; reordering the enum changes what is requested.
     */
    override suspend fun getCoinRecords(page: Int, filter: CoinRecordFilter): Either<DomainError, CoinRecordListResult> =
        api.getCoinRecords(page, PAGE_SIZE, filter.ordinal).map { it.toDomain() }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
