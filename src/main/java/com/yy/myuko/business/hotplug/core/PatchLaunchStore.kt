/*
 * Persists one PatchLaunchRecord as five entries in a private SharedPreferences file. Whether the
 * key entry is present decides whether a record exists at all. write blocks on commit, writeAsync
 * returns at once, and clear removes every entry.
 */
package com.yy.myuko.business.hotplug.core

import android.content.Context

/** Keeps the [PatchLaunchRecord] of the patched launch across process starts. */
internal class PatchLaunchStore(context: Context) {
    private val prefs = context.getSharedPreferences("hotplug_patch_launch", Context.MODE_PRIVATE)

    fun read(): PatchLaunchRecord {
        // A missing key means nothing was stored or clear ran. The other entries are then ignored
        // and EMPTY is returned.
        val key = prefs.getString(KEY, null) ?: return PatchLaunchRecord.EMPTY
        return PatchLaunchRecord(
            key = key,
            pending = prefs.getBoolean(PENDING, false),
            streak = prefs.getInt(STREAK, 0),
            unconfirmed = prefs.getInt(UNCONFIRMED, 0),
            startedAtMs = prefs.getLong(STARTED_AT, 0L),
        )
    }

    /** Written synchronously: a crash right after start must still find the record. */
    fun write(record: PatchLaunchRecord) {
        edit(record).commit()
    }

    /**
     * apply updates memory at once but writes to disk later, so a process that dies right after
     * may lose this record.
     */
    fun writeAsync(record: PatchLaunchRecord) {
        edit(record).apply()
    }

    fun clear() {
        // Clears the whole file, so the next read returns EMPTY.
        prefs.edit().clear().commit()
    }

    private fun edit(record: PatchLaunchRecord) = prefs.edit()
        .putString(KEY, record.key)
        .putBoolean(PENDING, record.pending)
        .putInt(STREAK, record.streak)
        .putInt(UNCONFIRMED, record.unconfirmed)
        .putLong(STARTED_AT, record.startedAtMs)

    private companion object {
        const val KEY = "key"
        const val PENDING = "pending"
        const val STREAK = "streak"
        const val UNCONFIRMED = "unconfirmed"
        const val STARTED_AT = "started_at"
    }
}
