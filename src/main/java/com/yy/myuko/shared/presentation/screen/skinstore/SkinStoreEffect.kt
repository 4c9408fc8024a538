/*
 * One-off UI actions from the skin store: showing a message, asking to confirm a dark or light
 * switch for a skin, or applying a dark mode.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.core.ui.foundation.theme.DarkMode

sealed interface SkinStoreEffect {
    data class ShowMessage(val message: String) : SkinStoreEffect
    data class ShowModeChangeConfirm(val skinsId: String, val targetIsDark: Boolean) : SkinStoreEffect
    data class SwitchDarkMode(val darkMode: DarkMode) : SkinStoreEffect
}
