/*
 * Defines per-account storage for one pending benefit order, plus an in-memory implementation.
 * Each owner key holds at most one record, and a write replaces it. clear removes it only when its
 * order key matches, so clearing an older order leaves a newer one in place.
 */
package com.yy.myuko.shared.domain.benefit

import kotlinx.serialization.Serializable

/** 按账号保存的待确认权益订单。 */
interface BenefitPendingOrderStore {
    fun read(ownerKey: String): BenefitPendingOrder?

    fun write(ownerKey: String, pending: BenefitPendingOrder)

    /** 仅当记录的 key 等于 [key] 时清除。 */
    fun clear(ownerKey: String, key: String)
}

/** 待确认的权益订单：订单键、动作种类、目标与创建时刻。Property names are the serialized keys. */
@Serializable
data class BenefitPendingOrder(
    val key: String,
    val kind: BenefitPendingKind,
    val targetId: String,
    val createdAtMs: Long,
)

/** 进程内的待确认订单（无持久化存储时使用）。 */
class InMemoryBenefitPendingOrderStore : BenefitPendingOrderStore {
    /**
     * Keyed by owner key; every member locks on this map before touching it.
     */
    private val byOwner = mutableMapOf<String, BenefitPendingOrder>()

    override fun read(ownerKey: String): BenefitPendingOrder? = synchronized(byOwner) { byOwner[ownerKey] }

    override fun write(ownerKey: String, pending: BenefitPendingOrder) {
        synchronized(byOwner) { byOwner[ownerKey] = pending }
    }

    override fun clear(ownerKey: String, key: String) {
        // Example: with stored key "a", clear(owner, "b") keeps it and clear(owner, "a") removes
        // it; an owner with no record is a no-op.
        synchronized(byOwner) { if (byOwner[ownerKey]?.key == key) byOwner.remove(ownerKey) }
    }
}
