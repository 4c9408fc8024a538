/*
 * Lists the seven user intents the skin store screen can raise, as a sealed hierarchy, so a when
 * over them can be checked for exhaustiveness.
 */
package com.yy.myuko.shared.presentation.screen.skinstore




sealed interface SkinStoreAction {
    data class SelectStrip(val tab: LibraryTabKey) : SkinStoreAction
    data class SelectCategory(val category: SkinCategory) : SkinStoreAction
    /**
     * Payload-free intents are data objects: each is a single instance whose toString is its name.
     */
    data object RetryLoadSkins : SkinStoreAction
    data object RefreshFromRemote : SkinStoreAction
    data class ConfirmApplySkin(val skinsId: String) : SkinStoreAction
    data class RequestApplySkin(val skinsId: String) : SkinStoreAction
    data object ScrollToCurrentSkinOnEntry : SkinStoreAction
}

