/*
 * A single-method interface that marks the cached coin balance stale.
 */
package com.yy.myuko.shared.domain.welfare

/** 使钱包（金币）余额缓存失效，下次读取时重新拉取。 */
fun interface WalletBalanceInvalidator {
    fun invalidateWalletBalance()
}
