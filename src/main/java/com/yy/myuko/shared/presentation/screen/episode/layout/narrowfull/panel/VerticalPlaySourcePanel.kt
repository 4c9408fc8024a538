/*
 * Shows the available play sources inside a VerticalPanelSheet and reports which player code the
 * user picks. The outer composable forwards a pick to the caller and then calls the hideSheet
 * function that the sheet supplies. The content composable shows either a single empty-state line
 * or one check row per item, and highlights rows whose playerCode equals selectedCode.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

@Composable
fun VerticalPlaySourcePanel(
    visible: Boolean,
    items: List<VerticalPlaySourcePanelItem>,
    selectedCode: String?,
    onDismissRequest: () -> Unit,
    onSelectPlayer: (String) -> Unit,
    modifier: Modifier = Modifier,
    fullHeight: Boolean = false,
) {
    VerticalPanelSheet(
        visible = visible,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        fullHeight = fullHeight,
    ) { hideSheet ->
        VerticalPlaySourcePanelContent(
            items = items,
            selectedCode = selectedCode,
            onSelectPlayer = { code ->
                onSelectPlayer(code)
                hideSheet {}
            },
        )
    }
}

@Composable
internal fun VerticalPlaySourcePanelContent(
    items: List<VerticalPlaySourcePanelItem>,
    selectedCode: String?,
    onSelectPlayer: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MyukoTheme.colorScheme
    PanelCard(modifier = modifier) {
        PanelCardItems {
            // An empty list gets a single text item in place of rows, so the card is not left
            // blank.
            if (items.isEmpty()) {
                item {
                    Text(
                        text = "暂无播放源",
                        modifier = Modifier.padding(vertical = MyukoTheme.paddings.extraLarge),
                        color = colorScheme.textAndIconColorPrimary,
                        style = MyukoTheme.typography.bodyLarge,
                    )
                }
            } else {
                items(items) { item ->
                    val isSelected = item.playerCode == selectedCode
                    PanelCheckRow(
                        selected = isSelected,
                        onClick = { onSelectPlayer(item.playerCode) },
                    ) {
                        Text(
                            text = item.title,
                            color = if (isSelected) colorScheme.brandColor else colorScheme.textAndIconColorPrimary,
                            style = if (isSelected) MyukoTheme.typography.titleSmall else MyukoTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}
