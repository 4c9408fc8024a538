package com.yy.myuko.shared.presentation.screen.skinstore

/**
 * Sealed, so a when over these actions can be exhaustive without else.
 */
sealed class SkinStoreAction {
    /**
     * subId stays null when only a top category is chosen.
     */
    data class SelectCategory(val topId: String, val subId: String? = null) : SkinStoreAction()
    data class SelectTheme(val themeId: String) : SkinStoreAction()
    data class ApplyDefaultTheme(val isDark: Boolean) : SkinStoreAction()
    data class ApplySkin(val skinsId: String, val currentIsDark: Boolean) : SkinStoreAction()
    data class ConfirmApplySkin(val skinsId: String) : SkinStoreAction()
    data class ApplyFont(val fontId: String) : SkinStoreAction()
}
