package com.yy.myuko.shared.presentation.screen.setting

import com.yy.myuko.core.ui.foundation.theme.DarkMode
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel

sealed interface DarkModeAction {
    /**
     * Carries the new dark-mode toggle state with the follow-system flag. Only checked has a getter,
     * but isFollowSystem also takes part in equality.
     */
    // Both fields are compared, so two actions with the same checked value but a different
    // follow-system flag are distinct. The text starts with the short name SetDarkMode.
    data class SetDarkMode(val checked: Boolean, private val isFollowSystem: Boolean) : DarkModeAction

    /**
     * Carries the new follow-system toggle state with the isActualDark flag. Both values have getters
     * and both take part in equality.
     */
    // Equal only when both checked and isActualDark match. The text starts with the short name
    // SetFollowSystem.
    data class SetFollowSystem(val checked: Boolean, val isActualDark: Boolean) : DarkModeAction
}

sealed interface DarkModeEffect {
    data class ApplyMode(val mode: DarkMode) : DarkModeEffect
}

/** Turns the switch actions into the mode the screen writes into LocalDarkMode. */
class DarkModeViewModel : AbsMviViewModel<Unit, DarkModeAction, DarkModeEffect>(Unit) {
    init {
        // Switching dark mode by hand leaves follow-system.
        onAction<DarkModeAction.SetDarkMode> { poseEffect(DarkModeEffect.ApplyMode(if (it.checked) DarkMode.Dark else DarkMode.Light)) }
        // Leaving follow-system keeps the theme currently shown.
        onAction<DarkModeAction.SetFollowSystem> {
            val mode = when {
                it.checked -> DarkMode.System
                it.isActualDark -> DarkMode.Dark
                else -> DarkMode.Light
            }
            poseEffect(DarkModeEffect.ApplyMode(mode))
        }
    }
}
