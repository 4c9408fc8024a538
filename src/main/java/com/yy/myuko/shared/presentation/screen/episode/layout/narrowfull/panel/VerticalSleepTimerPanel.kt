/*
 * Shows the sleep-timer choices in a vertical sheet and reports which one the user picks.
 * VerticalSleepTimerPanel puts the list inside VerticalPanelSheet and receives a hideSheet
 * function from it. Picking a row first calls the caller's onSelectOption, then calls hideSheet
 * with an empty block. The list shows one check row for each SleepTimerOption entry and highlights
 * the row equal to selectedOption. The saver at the end stores an option by its name.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * The caller learns of the choice before the sheet is asked to hide.
 */
@Composable
internal fun VerticalSleepTimerPanel(
    visible: Boolean,
    selectedOption: SleepTimerOption,
    onDismissRequest: () -> Unit,
    onSelectOption: (SleepTimerOption) -> Unit,
    modifier: Modifier = Modifier,
    fullHeight: Boolean = false
) = VerticalPanelSheet(
    visible = visible,
    onDismissRequest = onDismissRequest,
    modifier = modifier,
    fullHeight = fullHeight
) { hideSheet ->
    VerticalSleepTimerPanelContent(
        selectedOption = selectedOption,
        onSelectOption = {
            onSelectOption(it)
            hideSheet {}
        }
    )
}

@Composable
internal fun VerticalSleepTimerPanelContent(
    selectedOption: SleepTimerOption,
    onSelectOption: (SleepTimerOption) -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once here so that every row lambda below uses the same scheme.
    val colorScheme = MyukoTheme.colorScheme
    PanelCard(modifier = modifier) {
        PanelCardItems(
            contentPadding = PaddingValues(
                vertical = MyukoTheme.paddings.huge,
                horizontal = MyukoTheme.paddings.huge
            )
        ) {
            // Rows follow the order of SleepTimerOption.entries, and the row equal to
            // selectedOption is the one marked.
            items(SleepTimerOption.entries) { option ->
                val selected = option == selectedOption
                PanelCheckRow(
                    selected = selected,
                    onClick = { onSelectOption(option) }
                ) {
                    // The selected row gets the brand color and medium weight; the other rows get
                    // the primary text color and normal weight.
                    Text(
                        text = option.label,
                        color = if (selected) {
                            colorScheme.brandColor
                        } else {
                            colorScheme.textAndIconColorPrimary
                        },
                        style = MyukoTheme.typography.bodyMedium,
                        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
                    )
                }
            }
        }
    }
}

// Saves an option by its name; restoring also accepts an option instance.
private val SleepTimerOptionSaver = Saver<SleepTimerOption, Any>(
    save = { it.name },
    restore = { saved ->
        when (saved) {
            is String -> SleepTimerOption.entries.firstOrNull { it.name == saved }
            is SleepTimerOption -> saved
            else -> null
        }
    }
)
