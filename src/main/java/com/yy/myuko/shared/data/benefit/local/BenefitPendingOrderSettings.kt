package com.yy.myuko.shared.data.benefit.local

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.domain.benefit.BenefitPendingOrder
import com.yy.myuko.shared.domain.benefit.BenefitPendingOrderStore
import kotlinx.serialization.json.Json

/**
 * [BenefitPendingOrderStore] persisted via [Settings].
 *
 * One account-scoped `benefit:v1:<ownerKey>` record; [clear] only deletes an owner's matching record.
 */
class BenefitPendingOrderSettings(
    factory: Settings.Factory,
) : BenefitPendingOrderStore {

    /**
     * All owners share this one settings store, and records are told apart only by the owner key
     * in recordKey.
     */
    private val settings: Settings = factory.create("benefitPendingOrder")

    private fun recordKey(ownerKey: String): String =
        "benefit:v1:$ownerKey"

    override fun read(ownerKey: String): BenefitPendingOrder? {
        val raw = settings.getStringOrNull(recordKey(ownerKey)) ?: return null
        // A record that fails to decode reads as null instead of throwing. Unknown fields are
        // ignored by json.
        return runCatching { json.decodeFromString(BenefitPendingOrder.serializer(), raw) }.getOrNull()
    }

    override fun write(ownerKey: String, pending: BenefitPendingOrder) {
        settings.putString(recordKey(ownerKey), json.encodeToString(BenefitPendingOrder.serializer(), pending))
    }

    // Clears only [ownerKey]'s record, and only when its `key` still matches — a direct single-key
    // read/compare/delete, no global scan.
    override fun clear(ownerKey: String, key: String) {
        val current = read(ownerKey) ?: return
        if (current.key == key) settings.remove(recordKey(ownerKey))
    }

    private companion object {
        val json: Json = Json { ignoreUnknownKeys = true }
    }
}
