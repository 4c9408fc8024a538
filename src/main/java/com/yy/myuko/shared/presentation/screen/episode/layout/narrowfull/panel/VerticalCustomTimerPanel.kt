/*
 * Shows a custom timer picker in which the user chooses hours and minutes on a two-column wheel,
 * then confirms or cancels. VerticalCustomTimerPanel wraps the picker in VerticalPanelSheet and
 * passes visibility and dismissal through to it. The content keeps one selected index per column
 * in remembered state, which the wheel's callback updates. It maps those indices back to values
 * from the option lists only when the confirm label is tapped. The option lists, column labels and
 * initial indices are shared top-level values that must stay aligned by position.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.MultiColumnWheelPickerContent

/**
 * Thirteen hour values, 0 through 12; the hour column reports a position in this list.
 */
val CustomTimerHourOptions: List<Int> = (0..12).toList()

/**
 * Twelve minute values in 5-minute steps, 0 through 55, so index 2 maps to 10 minutes.
 */
val CustomTimerMinuteOptions: List<Int> = (0..55 step 5).toList()

/**
 * Labels are derived from the option lists in the same order, so a label's index is also the index
 * into its option list. Column 0 is hours and column 1 is minutes, matching the columnIndex check
 * in the wheel callback.
 */
val CustomTimerColumns: List<List<String>> = listOf(
    CustomTimerHourOptions.map { "$it" + "小时" },
    CustomTimerMinuteOptions.map { "$it" + "分钟" },
)

// 默认选中 1小时 / 10分钟
val CustomTimerInitialIndices: List<Int> = listOf(1, 2)

/**
 * The same onDismissRequest is passed to both the sheet and its content, so cancel, confirm and
 * the sheet's own dismissal all go through one callback.
 */
@Composable
fun VerticalCustomTimerPanel(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    onConfirm: (hours: Int, minutes: Int) -> Unit,
    skipPartiallyExpanded: Boolean = false,
) {
    VerticalPanelSheet(
        visible = visible,
        onDismissRequest = onDismissRequest,
        skipPartiallyExpanded = skipPartiallyExpanded,
    ) {
        VerticalCustomTimerPanelContent(
            onConfirm = onConfirm,
            onDismissRequest = onDismissRequest,
        )
    }
}

@Composable
fun VerticalCustomTimerPanelContent(
    onConfirm: (hours: Int, minutes: Int) -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MyukoTheme.colorScheme
    // These indices start at the values given to the wheel as initialIndexPerItem. Confirming
    // without scrolling therefore yields 1 hour and 10 minutes: hour index 1 maps to 1 and minute
    // index 2 maps to 10. The state is lost when this composable leaves composition.
    val hourIndex = remember { mutableIntStateOf(CustomTimerInitialIndices[0]) }
    val minuteIndex = remember { mutableIntStateOf(CustomTimerInitialIndices[1]) }

    PanelCard(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MyukoTheme.shapes.mediumSmall)
                .background(colorScheme.bgColorPage)
                .padding(
                    horizontal = MyukoTheme.paddings.huge,
                    vertical = MyukoTheme.paddings.huge,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "取消",
                    modifier = Modifier
                        .heightIn(min = 28.dp)
                        .semantics { role = Role.Button }
                        .clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            enabled = true,
                            onClick = onDismissRequest,
                        ),
                    style = MyukoTheme.typography.bodyMedium,
                    color = colorScheme.textAndIconColorSecondary,
                )
                Text(
                    text = "自定义",
                    modifier = Modifier.weight(1f),
                    style = MyukoTheme.typography.titleSmall,
                    color = colorScheme.textAndIconColorPrimary,
                    textAlign = TextAlign.Center,
                )
                // Confirm reads the two indices at tap time, not at composition time, so it always
                // sends the latest wheel selection.
                Text(
                    text = "确定",
                    modifier = Modifier
                        .heightIn(min = 28.dp)
                        .semantics { role = Role.Button }
                        .clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            enabled = true,
                            onClick = {
                                onConfirm(
                                    CustomTimerHourOptions[hourIndex.intValue],
                                    CustomTimerMinuteOptions[minuteIndex.intValue],
                                )
                                onDismissRequest()
                            },
                        ),
                    style = MyukoTheme.typography.bodyMedium,
                    color = colorScheme.brandColor,
                    fontWeight = FontWeight.Medium,
                )
            }

            Spacer(modifier = Modifier.height(MyukoTheme.paddings.huge))

            MultiColumnWheelPickerContent(
                items = CustomTimerColumns,
                initialIndexPerItem = CustomTimerInitialIndices,
                onSelectedItemIndexChanged = { columnIndex, selectedIndex ->
                    if (columnIndex == 0) {
                        hourIndex.intValue = selectedIndex
                    } else {
                        minuteIndex.intValue = selectedIndex
                    }
                },
            )
        }
    }
}
