package com.yy.myuko.shared.presentation.widget

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composable

internal object ComposableSingletonsEmailTextFieldKt {
    /**
     * Draws only the Material 3 default bottom sheet drag handle.
     */
    internal val dragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }
}
