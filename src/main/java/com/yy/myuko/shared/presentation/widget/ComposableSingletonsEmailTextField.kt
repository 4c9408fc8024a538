/*
 * Keeps one shared lambda that draws the default Material 3 bottom sheet drag handle.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

internal object ComposableSingletonsEmailTextFieldKt {
    /**
     * BottomSheetDefaults is experimental API, so opt-in is required here.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal val dragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }
}
