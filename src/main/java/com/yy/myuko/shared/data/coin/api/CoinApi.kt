/*
 * Requests one page of coin records as the coin.records operation, with the query built as a JSON
 * object and the response decoded into CoinRecordListApiData.
 */
package com.yy.myuko.shared.data.coin.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.coin.model.CoinRecordListApiData
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 金币 API：金币流水分页查询。 */
class CoinApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /** [type]：0 全部、1 收入、2 支出。 */
    suspend fun getCoinRecords(page: Int, pageSize: Int, type: Int): Either<DomainError, CoinRecordListApiData> =
        rdicInvoker.invokeSemantic(
            "coin.records",
            buildJsonObject {
                // All three keys are always sent as JSON numbers, with page and pageSize exactly
                // as the caller passes them.
                put("page", page)
                put("pageSize", pageSize)
                put("type", type)
            }.toString(),
            CoinRecordListApiData.serializer(),
            authSessionManager,
        )
}
