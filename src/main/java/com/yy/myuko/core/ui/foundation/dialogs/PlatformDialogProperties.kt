package com.yy.myuko.core.ui.foundation.dialogs

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.DialogProperties

/**
 * Dialog properties with the platform's own options; [usePlatformInsets] false lets the dialog
 * draw under the system bars.
 */
fun PlatformDialogProperties(
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    usePlatformDefaultWidth: Boolean = true,
    usePlatformInsets: Boolean = true,
    scrimColor: Color = Color.Black.copy(alpha = 0.6f),
): DialogProperties = DialogProperties(
    dismissOnBackPress = dismissOnBackPress,
    dismissOnClickOutside = dismissOnClickOutside,
    usePlatformDefaultWidth = usePlatformDefaultWidth,
    usePlatformInsets = usePlatformInsets,
    scrimColor = scrimColor,
)
