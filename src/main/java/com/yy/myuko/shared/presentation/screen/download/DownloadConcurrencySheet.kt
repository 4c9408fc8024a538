/*
 * Shows a modal bottom sheet that lists every concurrency option of the given rights as a tappable
 * row. Each row's value text comes from downloadConcurrencyValueText and is drawn in the brand
 * color when it equals rights.selected. Locked options also show, at the right end, either their
 * unlock level name with a suffix or a not-yet-open label. The composable keeps no state of its
 * own and only reports taps and dismissal through its callbacks.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.MyukoModalBottomSheet
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyOption
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyRights
import com.yy.myuko.shared.presentation.widget.SingleText

/** 同时缓存数量选择：每档一行，当前选中高亮，未解锁档位标出所需等级。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DownloadConcurrencySheet(
    rights: DownloadConcurrencyRights,
    onDismiss: () -> Unit,
    onOptionClick: (DownloadConcurrencyOption) -> Unit,
) {
    MyukoModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = MyukoTheme.paddings.huge)) {
            SingleText(
                text = "同时缓存数量",
                style = MyukoTheme.typography.bodyLarge,
                modifier = Modifier.padding(vertical = MyukoTheme.paddings.medium),
            )
            // Locked options get a row too, so onOptionClick also fires for a locked option and
            // the caller must handle that case.
            rights.options.forEach { option ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOptionClick(option) }
                        .padding(vertical = MyukoTheme.paddings.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Highlighting compares by value: if rights.selected matches no option, no row
                    // is highlighted, and if two options share a value, both are.
                    SingleText(
                        text = downloadConcurrencyValueText(option.value),
                        style = MyukoTheme.typography.bodyMedium,
                        color = if (option.value == rights.selected) {
                            MyukoTheme.colorScheme.textAndIconColorBrand
                        } else {
                            MyukoTheme.colorScheme.textAndIconColorPrimary
                        },
                    )
                    // The weighted spacer pushes the lock label to the end of the row.
                    Spacer(modifier = Modifier.weight(1f))
                    if (option.locked) {
                        // A null unlockLevelName falls back to the generic label, so every locked
                        // option shows some text.
                        SingleText(
                            text = option.unlockLevelName?.let { "${it}可用" } ?: "暂未开放",
                            style = MyukoTheme.typography.bodySmall,
                            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                        )
                    }
                }
            }
        }
    }
}
