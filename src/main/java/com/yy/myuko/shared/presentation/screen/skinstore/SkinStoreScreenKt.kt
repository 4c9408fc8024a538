/*
 * Renders two horizontally scrolling theme pickers for the skin store. The first is a section with
 * a bold title, a tappable label that calls onMoreClick, and a row of ThemeCards whose owned and
 * applied flags come from SkinStoreState. The second is a simpler selector row that marks the
 * entry whose id matches selectedThemeId. Neither function keeps state of its own. Each reports a
 * tap by passing the theme id to its callback, so the caller owns the current selection and any
 * apply logic.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.SingleText

@Composable
internal fun ThemeSection(
    listTitle: String,
    themes: List<ThemeEntry>,
    state: SkinStoreState,
    isLoading: Boolean,
    onMoreClick: () -> Unit,
    onApplyTheme: (String) -> Unit,
) {
    // An empty list renders nothing at all, header included, so callers need no emptiness check
    // and the section takes no space in its parent.
    if (themes.isEmpty()) return
    Column(
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
    ) {
        // Section header
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = MyukoTheme.paddings.huge),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the title take all remaining width, which pushes the label below to
            // the right edge of the header.
            SingleText(
                text = listTitle,
                modifier = Modifier.weight(1f),
                style = MyukoTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold,
            )
            // Only this label is clickable; the title is not.
            SingleText(
                text = "更多 >",
                modifier = Modifier.clickable(onClick = onMoreClick),
                style = MyukoTheme.typography.bodySmall,
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
            )
        }
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = MyukoTheme.paddings.huge),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        ) {
            // Keys are theme ids, so ids must be unique within the list, because LazyRow rejects
            // duplicate keys. Ownership is checked per item: a free theme, or one that "my
            // benefits" lists as a skin to apply.
            items(
                items = themes,
                key = { it.id }
            ) { theme ->
                val isOwned = theme.unlockType == 0 ||
                        state.mineEntries.any { it.applySkinId == theme.id }
                // isLoading is passed unchanged to every card, so loading affects all cards at
                // once. For example, with currentSkinId "a", only the card for theme "a" gets
                // isApplied true, and a theme with unlockType 1 and no matching mineEntries gets
                // isOwned false.
                ThemeCard(
                    theme = theme,
                    isOwned = isOwned,
                    isApplied = theme.id == state.currentSkinId,
                    isLoading = isLoading,
                    onClick = { onApplyTheme(theme.id) },
                )
            }
        }
    }
}

// 主题选择行
@Composable
internal fun ThemeSelectorRow(
    themes: List<ThemeUiModel>,
    selectedThemeId: String,
    onSelectTheme: (String) -> Unit,
) {
    // Unlike ThemeSection, an empty list still shows the title above an empty row.
    Column(
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
    ) {
        // 标题
        SingleText(
            text = "主题",
            style = MyukoTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
        )
        // 主题列表
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        ) {
            // As in ThemeSection, ids must be unique because they are the item keys. If
            // selectedThemeId matches no id, no item is shown as selected.
            items(themes, key = { it.id }) { theme ->
                ThemeSelectorItem(
                    theme = theme,
                    isSelected = theme.id == selectedThemeId,
                    onClick = { onSelectTheme(theme.id) },
                )
            }
        }
    }
}
