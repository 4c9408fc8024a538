package com.yy.myuko.shared.domain.setting

import com.yy.myuko.core.ui.foundation.theme.DarkMode

/** The app's own settings kept on the device. */
interface SettingRepository {
    /** The stored dark mode; [DarkMode.System] until the user picks one. */
    fun getDarkMode(): DarkMode

    /** Stores [mode] as the app's dark mode. */
    suspend fun setDarkMode(mode: DarkMode)
}
