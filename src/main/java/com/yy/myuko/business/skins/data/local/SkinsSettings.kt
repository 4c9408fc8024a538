package com.yy.myuko.business.skins.data.local

import com.russhwolf.settings.Settings
import com.yy.myuko.business.skins.data.models.SkinsConfig
import kotlinx.serialization.json.Json

/**
 * Stored skin state ("skins" settings): downloaded skins by id, the current skin and whether the
 * user picked it, the server's generic default id, the UI version, and values the template stores
 * and the background-color cache keep.
 */
class SkinsSettings(settingsFactory: Settings.Factory, private val json: Json) {
    internal val settings: Settings = settingsFactory.create("skins")

    fun loadSkins(skinsId: String?): SkinsConfig? {
        val text = settings.getStringOrNull(SKINS_PREFIX + (skinsId ?: return null)) ?: return null
        // A stored skin that no longer decodes counts as not stored.
        return runCatching { json.decodeFromString(SkinsConfig.serializer(), text) }.getOrNull()
    }

    fun saveSkins(skins: SkinsConfig) {
        settings.putString(SKINS_PREFIX + skins.skinsId, json.encodeToString(SkinsConfig.serializer(), skins))
    }

    fun getCurrentSkinsId(): String? = settings.getStringOrNull(CURRENT_ID)

    fun saveCurrentSkinsId(skinsId: String) = settings.putString(CURRENT_ID, skinsId)

    /** Null when never stored (a skin chosen before this flag existed). */
    fun getCurrentSkinsUserPicked(): Boolean? = settings.getBooleanOrNull(CURRENT_USER_PICKED)

    fun saveCurrentSkinsUserPicked(value: Boolean) = settings.putBoolean(CURRENT_USER_PICKED, value)

    fun getGenericDefaultSkinId(): String? = settings.getStringOrNull(GENERIC_DEFAULT_ID)

    fun saveGenericDefaultSkinId(skinsId: String) = settings.putString(GENERIC_DEFAULT_ID, skinsId)

    fun getUiVersion(): Int = settings.getInt(UI_VERSION, 0)

    fun saveUiVersion(version: Int) = settings.putInt(UI_VERSION, version)

    fun clearCurrentSkinsSelection() {
        settings.remove(CURRENT_ID)
        settings.remove(CURRENT_USER_PICKED)
    }

    fun getString(key: String): String? = settings.getStringOrNull(key)

    fun putString(key: String, value: String) = settings.putString(key, value)

    fun remove(key: String) = settings.remove(key)

    private companion object {
        const val SKINS_PREFIX = "skins_"
        const val CURRENT_ID = "current_skins_id"
        const val CURRENT_USER_PICKED = "current_skins_user_picked"
        const val GENERIC_DEFAULT_ID = "generic_default_skin_id"
        const val UI_VERSION = "ui_version"
    }
}
