/*
 * Stores at most one pending exchange per owner as JSON in its own settings store, under an
 * owner-specific key. write overwrites the owner's record. read decodes the record, and gives null
 * when it is missing or fails to decode. clear removes the record only when the stored exchange
 * carries the given key, so a record written later with another key is left in place.
 */
package com.yy.myuko.shared.data.welfare.local

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.domain.welfare.PendingExchange
import com.yy.myuko.shared.domain.welfare.PendingExchangeStore
import kotlinx.serialization.json.Json

class PendingExchangeSettings(factory: Settings.Factory) : PendingExchangeStore {
    private val settings = factory.create("welfarePendingExchange")

    override fun read(ownerKey: String): PendingExchange? {
        val encoded = settings.getStringOrNull(recordKey(ownerKey)) ?: return null
        return runCatching { json.decodeFromString(PendingExchange.serializer(), encoded) }.getOrNull()
    }

    override fun write(ownerKey: String, pending: PendingExchange) {
        settings.putString(recordKey(ownerKey), json.encodeToString(PendingExchange.serializer(), pending))
    }

    override fun clear(ownerKey: String, key: String) {
        if (read(ownerKey)?.key == key) {
            settings.remove(recordKey(ownerKey))
        }
    }

    private fun recordKey(ownerKey: String): String = "v1:$ownerKey"

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
