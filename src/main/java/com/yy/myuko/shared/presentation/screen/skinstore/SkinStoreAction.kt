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

    /** Reloads the benefit catalog after a failed load. */
    data object RetryCatalog : SkinStoreAction()

    /** Reloads the skin list after a failed load. */
    data object RetryLoadSkins : SkinStoreAction()

    /** Refreshes the skin list from the server, bypassing the local copy. */
    data object RefreshFromRemote : SkinStoreAction()
}
