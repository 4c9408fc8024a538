package com.yy.myuko.shared.domain.welfare

/** 按账号保存的待确认兑换。 */
interface PendingExchangeStore {
    fun read(ownerKey: String): PendingExchange?

    fun write(ownerKey: String, pending: PendingExchange)

    /** 仅当记录的 key 等于 [key] 时清除。 */
    fun clear(ownerKey: String, key: String)
}
