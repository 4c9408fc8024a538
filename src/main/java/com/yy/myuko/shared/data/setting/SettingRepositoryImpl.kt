/*
 * Keeps the dark-mode choice as the enum entry's name in the "app_setting" settings.
 */
package com.yy.myuko.shared.data.setting

import com.russhwolf.settings.Settings
import com.yy.myuko.core.ui.foundation.theme.DarkMode
import com.yy.myuko.shared.domain.setting.SettingRepository

/** [SettingRepository] over the "app_setting" settings store. */
class SettingRepositoryImpl(settingsFactory: Settings.Factory) : SettingRepository {
    private val settings = settingsFactory.create("app_setting")

    /**
     * An absent key, or a stored name that matches no current DarkMode entry, falls back to System
     * instead of failing.
     */
    override fun getDarkMode(): DarkMode =
        settings.getStringOrNull(KEY_DARK_MODE)
            ?.let { name -> DarkMode.entries.firstOrNull { it.name == name } }
            ?: DarkMode.System

    /**
     * The stored value is the entry name that getDarkMode matches on.
     */
    override suspend fun setDarkMode(mode: DarkMode) {
        settings.putString(KEY_DARK_MODE, mode.name)
    }

    private companion object {
        const val KEY_DARK_MODE = "darkMode"
    }
}
