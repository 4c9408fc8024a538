/*
 * Keeps one collection script in Settings as five keys, with the version key acting as the
 * presence flag. All access goes through one lock, so current never sees a script mid-update
 * within this process. update replaces every field and removes the checksum key when the new
 * script has none.
 */
package com.yy.myuko.feature.riskcollector.binding

import com.russhwolf.settings.Settings
import com.yy.myuko.feature.riskcollector.RiskScript
import com.yy.myuko.feature.riskcollector.RiskScriptStore

/** 采集脚本存于 [Settings]（一份，新版本整体替换）；[current] 读出已存的脚本，没有时为 null。 */
class SettingsRiskScriptStore(private val settings: Settings) : RiskScriptStore {
    private val lock = Any()

    override fun currentVersion(): Long = synchronized(lock) { settings.getLong(KEY_VERSION, 0L) }

    fun current(): RiskScript? = synchronized(lock) {
        val version = settings.getLong(KEY_VERSION, 0L)
        val id = settings.getStringOrNull(KEY_ID)
        val code = settings.getStringOrNull(KEY_CODE)
        // Version 0, or a missing id or code, means no script. A write cut off before its last
        // step therefore reads as empty, and the next sync fetches from 0.
        if (version == 0L || id == null || code == null) return null
        RiskScript(
            id = id,
            version = version,
            code = code,
            entry = settings.getString(KEY_ENTRY, "collect"),
            checksum = settings.getStringOrNull(KEY_CHECKSUM),
        )
    }

    override suspend fun update(script: RiskScript) {
        synchronized(lock) {
            // The version is cleared first and written last, so a half-written script never reads
            // as current.
            settings.putLong(KEY_VERSION, 0L)
            settings.putString(KEY_ID, script.id)
            settings.putString(KEY_CODE, script.code)
            settings.putString(KEY_ENTRY, script.entry)
            script.checksum?.let { settings.putString(KEY_CHECKSUM, it) } ?: settings.remove(KEY_CHECKSUM)
            settings.putLong(KEY_VERSION, script.version)
        }
    }

    private companion object {
        const val KEY_VERSION = "script_version"
        const val KEY_ID = "script_id"
        const val KEY_CODE = "script_code"
        const val KEY_ENTRY = "script_entry"
        const val KEY_CHECKSUM = "script_checksum"
    }
}
