package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.SingleText

// Lays out the banner, quick entries and theme sections of the recommend tab in a lazy list.
@Composable
private fun RecommendTabContent(
    state: SkinStoreState,
    loaded: Boolean,
    onAction: (SkinStoreAction) -> Unit,
    onSkinClick: (String) -> Unit,
    onQuickEntry: (Int) -> Unit,
    enabled: Boolean = true,
) {
    val builtIns = builtInEntries()
    val remote = state.skinsList.map { ThemeEntry.Remote(it) }
    val bannerList = buildBannerEntries(state, builtIns)
    // Built-ins are always listed as free; remote skins count as free only when unlockType is 0.
    val freeEntries = builtIns + remote.filter { it.skin.unlockType == 0 }
    // Indexing builtIns[1] needs builtInEntries() to return at least two entries, or this throws.
    // It also keeps the dark section from ever being empty.
    val darkEntries = listOf(builtIns[1]) + remote.filter { it.skin.supportedDarkMode == "dark" }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = MyukoTheme.paddings.massive),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
    ) {
        // The retry hint sits first so a failed load is reported above the banner.
        if (enabled && state.loadFailed) {
            item {
                RecommendLoadFailedHint({ onAction(SkinStoreAction.RetryLoadSkins) })
            }
        }
        if (enabled) {
            item {
                BannerCarousel(
                    bannerList,
                    state.currentSkinId,
                    loaded,
                    onSkinClick,
                )
            }
        }
        // This row is the only item shown when enabled is false.
        item {
            QuickEntryRow(onQuickEntry)
        }
        // The theme sections are only shown when enabled.
        if (!enabled) return@LazyColumn
        item {
            ThemeSection(
                "免费专区",
                freeEntries,
                state,
                loaded,
                { onQuickEntry(1) },
                onSkinClick,
            )
        }
        // Unlike the free and dark sections, the hot section depends only on remote skins, so it
        // is left out entirely when none have loaded.
        if (remote.isNotEmpty()) {
            item {
                ThemeSection(
                    "热门主题",
                    remote,
                    state,
                    loaded,
                    { onQuickEntry(1) },
                    onSkinClick,
                )
            }
        }
        item {
            ThemeSection(
                "深色主题",
                darkEntries,
                state,
                loaded,
                { onQuickEntry(1) },
                onSkinClick,
            )
        }
    }
}

@Composable
internal fun SectionTitle(
    text: String,
    style: TextStyle = MyukoTheme.typography.bodyMedium,
) {
    SingleText(
        text = text,
        modifier = Modifier.padding(vertical = MyukoTheme.paddings.medium),
        color = MyukoTheme.colorScheme.textAndIconColorAverage,
        style = style,
    )
}
