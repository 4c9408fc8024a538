/*
 * Copies a CoinRecord field by field into a kotlinx-serializable value and back again.
 */
package com.yy.myuko.shared.presentation.screen.coin

import com.yy.myuko.shared.domain.coin.model.CoinRecord
import kotlinx.serialization.Serializable

/** [CoinRecord] 的可序列化快照；镜像 [CoinRecord] 字段。 */
@Serializable
data class CoinRecordSnap(
    val id: Long,
    val type: Int,
    val typeName: String,
    val amount: Long,
    val balance: Long,
    val remark: String,
    val createdAt: String,
) {
    /**
     * The domain record is rebuilt by position, so the argument order must follow CoinRecord's
     * constructor.
     */
    fun toDomain() = CoinRecord(id, type, typeName, amount, balance, remark, createdAt)

    companion object {
        fun of(r: CoinRecord) = CoinRecordSnap(
            id = r.id,
            type = r.type,
            typeName = r.typeName,
            amount = r.amount,
            balance = r.balance,
            remark = r.remark,
            createdAt = r.createdAt,
        )
    }
}
