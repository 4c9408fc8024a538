/*
 * Wraps Material 3 ModalBottomSheet with app defaults: the page background colour and the medium
 * shape come from MyukoTheme, while max width, scrim and drag handle keep the BottomSheetDefaults
 * values. Every argument is forwarded unchanged, so the caller owns sheetState and decides in
 * onDismissRequest what dismissal does.
 */
package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * The app's modal bottom sheet: a Material 3 sheet on the page color with the medium shape.
 * [containerColor] defaults to [backgroundColor].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyukoModalBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(),
    backgroundColor: Color = MyukoTheme.colorScheme.bgColorPage,
    containerColor: Color = backgroundColor,
    shape: Shape = MyukoTheme.shapes.medium,
    sheetMaxWidth: Dp = BottomSheetDefaults.SheetMaxWidth,
    scrimColor: Color = BottomSheetDefaults.ScrimColor,
    dragHandle: @Composable (() -> Unit)? = { BottomSheetDefaults.DragHandle() },
    content: @Composable ColumnScope.() -> Unit,
) {
    // backgroundColor is not forwarded itself. It only reaches the sheet as the default of
    // containerColor, so an explicit containerColor overrides it and backgroundColor then has no
    // effect.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        sheetState = sheetState,
        sheetMaxWidth = sheetMaxWidth,
        shape = shape,
        containerColor = containerColor,
        scrimColor = scrimColor,
        dragHandle = dragHandle,
        content = content,
    )
}
