/*
 * Builds a bottom-sheet body: a header row with cancel, title and confirm texts sits above a
 * multi-column wheel picker. Each wheel move reaches the picker's onSelectionChanged callback,
 * which writes the new index into a per-column int state. Confirm reads those states in column
 * order, passes them to onConfirm and then dismisses. The generic overload turns a single list of
 * options into one string column and delegates to the multi-column version.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import kotlin.math.max

/**
 * Options are shown through toString, and onConfirm receives the position in options, not the
 * value: with options listOf(10, 20, 30), picking "20" confirms 1. Horizontal padding is added
 * before delegating.
 */
@Composable
fun <T> SelectBottomSheetContent(
    title: String,
    onConfirm: (Int) -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    initialIndex: Int = 0,
    visibleCount: Int = 3,
    itemHeight: Dp = 40.dp,
    options: List<T> = emptyList(),
) {
    val strList = options.map { it.toString() }
    // The options are passed as one column, so the confirmed list always has exactly one entry,
    // and index 0 of it is forwarded.
    SelectBottomSheetContent(
        title = title,
        columns = listOf(strList),
        initialIndices = listOf(initialIndex),
        onConfirm = { _value -> onConfirm(_value[0]) },
        onDismissRequest = onDismissRequest,
        modifier = modifier.padding(
            horizontal = MyukoTheme.paddings.massive,
            vertical = 0.dp
        ),
        visibleCount = visibleCount,
        itemHeight = itemHeight,
    )
}

@Composable
fun SelectBottomSheetContent(
    title: String,
    columns: List<List<String>>,
    initialIndices: List<Int> = List(columns.size) { 0 },
    onConfirm: (List<Int>) -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    visibleCount: Int = 3,
    itemHeight: Dp = 40.dp,
) {
    // The states are remembered only against the column count, so new column contents or new
    // initialIndices with the same count keep the old states. Each start index is clamped to the
    // column's range: 5 in a three-item column becomes 2, and an empty column gives 0.
    val currentSelectedIntStates =
        remember(columns.size) {
            Array(columns.size) {
                mutableIntStateOf(
                    initialIndices.getOrElse(it) { 0 }
                        .coerceIn(
                            0, max(columns[it].size - 1, 0)
                        )
                )
            }
        }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SingleText(
                text = "取消",
                modifier =
                    Modifier.clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        enabled = true,
                        onClick = onDismissRequest,
                    ),
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.bodyMedium,
            )
            SingleText(
                text = title,
                style = MyukoTheme.typography.titleSmall,
            )
            // Confirm snapshots every column's current index before dismissing. Cancel only
            // dismisses and reports no selection.
            SingleText(
                text = "确定",
                modifier =
                    Modifier.clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        enabled = true,
                        onClick = {
                            onConfirm(currentSelectedIntStates.map { it.intValue })
                            onDismissRequest()
                        },
                    ),
                color = MyukoTheme.colorScheme.brandColor,
                style = MyukoTheme.typography.bodyMedium,
            )
        }
        Spacer(modifier = Modifier.height(MyukoTheme.paddings.massive))
        // The states change only when the picker reports a move, so confirming without scrolling
        // returns the clamped starting indices.
        MultiColumnWheelPickerContent(
            columnItems = columns,
            initialIndices = initialIndices,
            onSelectionChanged = { column, newIndex
                ->
                currentSelectedIntStates[column].intValue = newIndex
            },
            visibleCount = visibleCount,
            itemHeight = itemHeight,
        )
    }
}
