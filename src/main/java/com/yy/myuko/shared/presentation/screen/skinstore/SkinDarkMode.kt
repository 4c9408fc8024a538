package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.core.ui.foundation.theme.DarkMode
import com.yy.myuko.shared.domain.setting.SettingRepository

/** Whether the stored dark mode was last set by a skin rather than by the user. */
@Volatile
private var darkModePinnedBySkin = false

/**
 * The mode a skin that asks for [requested] leads to: a System setting whose resolved look already
 * matches the request stays System; anything else takes the skin's mode, pinned by the skin.
 */
fun skinDarkModeDecision(current: DarkMode, requested: DarkMode, systemIsDark: Boolean): SkinDarkModeDecision {
    val requestedIsDark = requested == DarkMode.Dark
    if (requested == DarkMode.System || (current == DarkMode.System && requestedIsDark == systemIsDark)) {
        return SkinDarkModeDecision(current, pinnedBySkin = false)
    }
    return SkinDarkModeDecision(requested, pinnedBySkin = requested != current)
}

/** Applies the skin's dark mode: stores the new mode when it changes and returns the mode to show. */
suspend fun darkModeAfterSkinApply(
    settings: SettingRepository,
    current: DarkMode,
    requested: DarkMode,
    systemIsDark: Boolean,
): DarkMode {
    val decision = skinDarkModeDecision(current, requested, systemIsDark)
    if (decision.mode != current) settings.setDarkMode(decision.mode)
    if (decision.pinnedBySkin) darkModePinnedBySkin = true
    return decision.mode
}

/** A dark mode the user picks by hand replaces any mode a skin pinned. */
fun onManualDarkModeChange(settings: SettingRepository) {
    if (darkModePinnedBySkin) {
        darkModePinnedBySkin = false
    }
}
