package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

@Composable
private fun ThemesTabContent(
    state: SkinStoreState,
    isDarkMode: Boolean,
    onAction: (SkinStoreAction) -> Unit,
    onSkinSelected: (String) -> Unit,
    ui: BenefitPurchaseUi? = null,
) {
    val huge = MyukoTheme.paddings.huge
    val pad = MyukoTheme.paddings
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 166.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(huge, pad.large, pad.huge, huge),
        verticalArrangement = Arrangement.spacedBy(pad.large),
        horizontalArrangement = Arrangement.spacedBy(pad.medium),
    ) {
        // 主题选择器
        if (state.themes.isNotEmpty()) {
            // maxLineSpan makes this row span every column, however many the adaptive grid
            // creates.
            item(span = { GridItemSpan(maxLineSpan) }) {
                ThemeSelectorRow(
                    themes = state.themes,
                    selectedThemeId = state.selectedThemeId,
                    onSelect = { themeId -> onAction(SkinStoreAction.SelectTheme(themeId)) },
                )
            }
        }

        // 当前使用的皮肤
        state.currentSkin?.let { skin ->
            item(span = { GridItemSpan(maxLineSpan) }) {
                CurrentSkinSection(skin) { onSkinSelected(skin.skinsId) }
            }
        }

        // 内置默认主题（浅色/深色）选择卡
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                text = "可选主题",
                color = MyukoTheme.colorScheme.text_info,
            )
        }
        // Both built-in cards count as selected only while no store skin is in use (currentSkinId
        // null), and isDarkMode picks which one. Their fixed keys share the grid with skinsId
        // keys, and keys must be unique, so no skin id may equal them.
        item(key = "built-in-light") {
            BuiltInThemeCard(
                name = "默认浅色",
                isDark = false,
                isSelected = state.currentSkinId == null && !isDarkMode,
                isSwitching = state.isSwitching,
                onSelect = { onSkinSelected("builtin-light") },
                onApply = { onAction(SkinStoreAction.ApplyDefaultTheme(false)) },
            )
        }
        item(key = "built-in-dark") {
            BuiltInThemeCard(
                name = "默认深色",
                isDark = true,
                isSelected = state.currentSkinId == null && isDarkMode,
                isSwitching = state.isSwitching,
                onSelect = { onSkinSelected("builtin-dark") },
                onApply = { onAction(SkinStoreAction.ApplyDefaultTheme(true)) },
            )
        }

        items(
            items = state.selectedThemeSkins,
            key = { it.skinsId },
        ) { skin ->
            val owned = ui?.isSkinOwned(skin.skinsId) ?: skin.isOwned
            // Without ui no skin is marked as awarded and none gets an activity label.
            val awardedById = ui?.awardedSkinIds ?: emptySet()
            val activityBySkinId = ui?.activityLabelBySkinId ?: emptyMap()
            // Store cards show switching only for their own id, while the built-in cards use the
            // screen-wide isSwitching flag.
            StaggeredSkinCard(
                skin = skin,
                isSelected = state.currentSkinId == skin.skinsId,
                isOwned = owned,
                isSwitching = state.switchingSkinId == skin.skinsId,
                isDarkMode = isDarkMode,
                isFirstPurchaseAwarded = skin.skinsId in awardedById,
                activityLabel = activityBySkinId[skin.skinsId],
                onPreview = { onSkinSelected(skin.skinsId) },
                onUseSkin = { dark -> onAction(SkinStoreAction.SwitchSkin(skin.skinsId, dark)) },
                onPurchase = { onAction(SkinStoreAction.PurchaseSkin(skin.skinsId)) },
            )
        }

        // The retry row goes after any skins already listed, so a partial list stays visible.
        if (state.loadFailed) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                LoadFailedInline(onRetry = { onAction(SkinStoreAction.Refresh) })
            }
        }
    }
}
