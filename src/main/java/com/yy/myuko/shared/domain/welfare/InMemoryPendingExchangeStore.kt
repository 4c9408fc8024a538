/*
 * Keeps one pending exchange per owner in a hash map, with every method synchronized on the store.
 * A write replaces the owner's earlier record, and clear removes it only when the keys match.
 */
package com.yy.myuko.shared.domain.welfare

/** [PendingExchangeStore] held in memory only, one record per owner. */
class InMemoryPendingExchangeStore : PendingExchangeStore {
    private val records = HashMap<String, PendingExchange>()

    @Synchronized
    override fun read(ownerKey: String): PendingExchange? = records[ownerKey]

    @Synchronized
    override fun write(ownerKey: String, pending: PendingExchange) {
        records[ownerKey] = pending
    }

    @Synchronized
    override fun clear(ownerKey: String, key: String) {
        if (records[ownerKey]?.key == key) records.remove(ownerKey)
    }
}
