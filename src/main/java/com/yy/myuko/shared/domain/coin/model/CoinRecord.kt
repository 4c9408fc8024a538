/*
 * Holds one coin ledger entry and derives display helpers from its signed amount.
 */
package com.yy.myuko.shared.domain.coin.model

/**
 * 硬币流水领域模型
 */
data class CoinRecord(
    val id: Long,
    val type: Int,
    val typeName: String,
    val amount: Long,
    val balance: Long,
    val remark: String,
    val createdAt: String,
) {
    /**
     * Zero is shown as "+0", yet isIncome is false for it because isIncome needs amount above 0.
     */
    val formattedAmount: String
        get() = if (amount >= 0) "+$amount" else amount.toString()

    val isIncome: Boolean
        get() = amount > 0
}
