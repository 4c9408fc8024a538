/*
 * Stores one download-concurrency record per user in a settings store, with each field under a key
 * prefixed by the user id. A separate present flag tells a missing record apart from one whose
 * values are all null.
 */
package com.yy.myuko.shared.data.membership.local

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyLocalRecord
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyLocalStore

/** [DownloadConcurrencyLocalStore] 存于设置：每个用户一组键。 */
class DownloadConcurrencyLocalSettings(settings: Settings.Factory) : DownloadConcurrencyLocalStore {
    private val store = settings.create("downloadConcurrency")

    override fun read(userId: String): DownloadConcurrencyLocalRecord? {
        // The check uses the flag rather than the fields, because a stored record may hold only
        // nulls.
        if (!store.getBoolean("$userId:present", false)) return null
        return DownloadConcurrencyLocalRecord(
            chosen = store.getIntOrNull("$userId:chosen"),
            serverSelected = store.getIntOrNull("$userId:serverSelected"),
            currentMax = store.getIntOrNull("$userId:currentMax"),
            pendingSync = store.getBoolean("$userId:pendingSync", false),
        )
    }

    override fun write(userId: String, record: DownloadConcurrencyLocalRecord) {
        store.putBoolean("$userId:present", true)
        // A null field removes its key, so read returns null for it rather than an earlier value.
        fun put(key: String, value: Int?) = if (value == null) store.remove("$userId:$key") else store.putInt("$userId:$key", value)
        put("chosen", record.chosen)
        put("serverSelected", record.serverSelected)
        put("currentMax", record.currentMax)
        store.putBoolean("$userId:pendingSync", record.pendingSync)
    }
}
