/*
 * Renders the landscape side-sheet panels for the sleep timer: a list of preset options, and a
 * custom hours-and-minutes wheel picker. Each outer panel sends both system back presses and the
 * sheet's close action to onDismissRequest, then wraps its content composable in OnDarkSurface.
 * The preset list takes its selection from the caller through selectedOption. The custom panel
 * keeps its two wheel indices locally and reports only the resolved hour and minute values when
 * the user confirms. Both content composables share the private column and title helpers, so the
 * two panels share one layout.
 */
@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.OnDarkSurface
import com.yy.myuko.feature.videoplayer.ui.sheet.SideSheetLayout
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.PlayTiming
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.SleepTimerOption
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.CustomTimerColumns
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.CustomTimerHourOptions
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.CustomTimerInitialIndices
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.CustomTimerMinuteOptions
import com.yy.myuko.shared.presentation.widget.MultiColumnWheelPickerContent

/**
 * Passes onDismissRequest into the content as well as to the sheet, so confirming also closes the
 * panel.
 */
@Composable
fun LandscapeCustomTimerPanel(
    onDismissRequest: () -> Unit,
    onConfirm: (hours: Int, minutes: Int) -> Unit,
) {
    // Without this, a system back press would not call onDismissRequest while this panel is
    // showing.
    BackHandler(onBack = onDismissRequest)
    SideSheetLayout(onClose = onDismissRequest) {
        OnDarkSurface {
            LandscapeCustomTimerPanelContent(
                onConfirm = onConfirm,
                onDismissRequest = onDismissRequest,
            )
        }
    }
}

/**
 * The result is found on confirm by looking up the current indices in the option lists. For
 * example, if only the hour wheel moves, to item 2, onConfirm receives CustomTimerHourOptions[2]
 * and CustomTimerMinuteOptions[CustomTimerInitialIndices[1]].
 */
@Composable
fun LandscapeCustomTimerPanelContent(
    onConfirm: (hours: Int, minutes: Int) -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both indices start from CustomTimerInitialIndices, the same list the picker receives, so
    // confirming without scrolling reports the values the wheels first show. The two must stay in
    // step.
    val hourIndex = remember { mutableIntStateOf(CustomTimerInitialIndices[0]) }
    val minuteIndex = remember { mutableIntStateOf(CustomTimerInitialIndices[1]) }
    LandscapeSideSheetColumn(modifier = modifier) {
        LandscapeSideSheetTitle(title = "定时关闭 · 自定义", showIcon = true)
        Spacer(modifier = Modifier.height(MyukoTheme.paddings.extraLarge))
        // The picker starts from initialIndices and reports changes as a column index and an item
        // index. The two states above only mirror those reports.
        MultiColumnWheelPickerContent(
            columns = CustomTimerColumns,
            initialIndices = CustomTimerInitialIndices,
            onColumnSelected = { columnIndex, itemIndex ->
                // Column 0 holds the hours, any other column the minutes
                if (columnIndex == 0) {
                    // The item index is later used directly on CustomTimerHourOptions. The hour
                    // column in CustomTimerColumns must therefore list the same items in the same
                    // order and count, or confirm reports the wrong value or goes out of range.
                    hourIndex.intValue = itemIndex
                } else {
                    // The same rule applies here against CustomTimerMinuteOptions.
                    minuteIndex.intValue = itemIndex
                }
            },
        )
        Spacer(modifier = Modifier.height(MyukoTheme.paddings.giant))
        Row(
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row in half between the cancel and confirm buttons.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                PanelRow(
                    label = "取消",
                    modifier = Modifier.semantics { role = Role.Button },
                    onClick = onDismissRequest,
                )
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // onConfirm runs before onDismissRequest, so the caller has the chosen duration
                // before the panel is closed.
                PanelRow(
                    label = "确定",
                    selected = true,
                    primary = true,
                    modifier = Modifier.semantics { role = Role.Button },
                    onClick = {
                        onConfirm(
                            CustomTimerHourOptions[hourIndex.intValue],
                            CustomTimerMinuteOptions[minuteIndex.intValue],
                        )
                        onDismissRequest()
                    },
                )
            }
        }
    }
}

/**
 * onDismissRequest is not passed to the content, so picking a preset only calls onSelectOption.
 * Closing is left to the caller, back, or the sheet's close action.
 */
@Composable
fun LandscapeSleepTimerPanel(
    selectedOption: SleepTimerOption,
    onDismissRequest: () -> Unit,
    onSelectOption: (SleepTimerOption) -> Unit,
) {
    BackHandler(onBack = onDismissRequest)
    SideSheetLayout(onClose = onDismissRequest) {
        OnDarkSurface {
            LandscapeSleepTimerPanelContent(
                selectedOption = selectedOption,
                onSelectOption = onSelectOption,
            )
        }
    }
}

@Composable
fun LandscapeSleepTimerPanelContent(
    selectedOption: SleepTimerOption,
    onSelectOption: (SleepTimerOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    LandscapeSideSheetColumn(modifier = modifier) {
        LandscapeSideSheetTitle(title = "定时关闭", showIcon = true)
        Spacer(Modifier.height(MyukoTheme.paddings.extraLarge))
        // selectableGroup, together with each row's RadioButton role and selected flag, lets
        // accessibility services treat the rows as one single-choice group.
        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Builds one row per enum entry, in declaration order. Because selectedOption has the
            // same enum type, exactly one row is marked selected.
            SleepTimerOption.entries.forEach { option ->
                val selected = option == selectedOption
                PanelRow(
                    label = option.label,
                    selected = selected,
                    modifier = Modifier.semantics {
                        role = Role.RadioButton
                        this.selected = selected
                    },
                    onClick = { onSelectOption(option) },
                )
                // The spacer follows every row, including the last one, so the list ends with
                // trailing space.
                Spacer(Modifier.height(MyukoTheme.paddings.medium))
            }
        }
    }
}

/**
 * Shared container for both panels: it fills the sheet, applies the top and side insets, and
 * scrolls vertically so content stays reachable when the landscape height is short.
 */
@Composable
private fun LandscapeSideSheetColumn(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The padding modifiers come before verticalScroll, so the insets stay fixed and only the
    // content inside them scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(top = MyukoTheme.paddings.extraColossal)
            .padding(start = 112.dp, end = 58.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            content()
        },
    )
}

/**
 * Title row used by both panels. The optional icon is decorative, so only the title text is
 * announced.
 */
@Composable
private fun LandscapeSideSheetTitle(
    title: String,
    showIcon: Boolean,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = {
            if (showIcon) {
                // contentDescription is null because the title text next to the icon already
                // carries the meaning.
                Icon(
                    imageVector = AppIcons.PlayTiming,
                    contentDescription = null,
                    tint = MyukoTheme.colorScheme.textAndIconColorPrimary,
                )
                // This spacer is added only with the icon, so a title without an icon has no
                // leading gap.
                Spacer(Modifier.width(MyukoTheme.paddings.extraSmall))
            }
            Text(
                text = title,
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                style = MyukoTheme.typography.bodyMedium,
            )
        },
    )
}
