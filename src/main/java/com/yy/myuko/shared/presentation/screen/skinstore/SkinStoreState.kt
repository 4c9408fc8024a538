/*
 * Holds the skin store screen's display state: the skin list and switching progress, theme
 * groupings, and a benefit catalog with the user's own entries. The three derived properties are
 * recomputed from the stored fields on every read, so they always match the current field values.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.runtime.Stable
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitCategory
import com.yy.myuko.shared.domain.benefit.BenefitLoadState
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.VisibleShop

/**
 * isLoading defaults to true, so a freshly built state reads as loading until other values are
 * supplied.
 */
@Stable
data class SkinStoreState(
    val skinsList: List<SkinsConfig> = emptyList(),
    val currentSkinId: String? = null,
    val isLoading: Boolean = true,
    val isSwitching: Boolean = false,
    val switchingSkinId: String? = null,
    val loadFailed: Boolean = false,
    val themes: List<ThemeUiModel> = emptyList(),
    val selectedThemeId: String? = null,
    val benefitCenterOn: Boolean = false,
    val mineOnly: Boolean = false,
    val catalogLoad: BenefitLoadState = BenefitLoadState.Idle,
    val shop: VisibleShop? = null,
    val cosmeticSkus: Map<BenefitCategory?, List<BenefitSku>> = emptyMap(),
    val badges: Map<String, BenefitBadge> = emptyMap(),
    val mineEntries: List<MineEntry> = emptyList(),
    val mineLoad: BenefitLoadState = BenefitLoadState.Idle,
    val selectedTopId: String? = null,
    val selectedSubId: String? = null,
    val catalogEmpty: Boolean = false,
    val hasMineItems: Boolean = false,
) {
    /**
     * Passes the shop, catalog load state and the two emptiness flags to benefitStoreBodyKind,
     * which picks the body to show.
     */
    val benefitBody: BenefitStoreBodyKind
        get() = benefitStoreBodyKind(shop, catalogLoad, catalogEmpty, hasMineItems)

    /**
     * Linear scan that returns the first skin with a matching id, or null when nothing matches.
     */
    val currentSkin: SkinsConfig?
        get() = skinsList.find { it.skinsId == currentSkinId }

    // Skins of the selected theme; falls back to the full list when no theme matches.
    val selectedThemeSkins: List<SkinsConfig>
        get() {
            // An id matching no theme returns the whole skinsList, but a matched theme with no
            // skins returns an empty list.
            val selected = themes.find { it.id == selectedThemeId } ?: return skinsList
            return selected.skins
        }
}
