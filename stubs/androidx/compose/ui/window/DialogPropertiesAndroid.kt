// Stand-in for the Android form of androidx.compose.ui.window.DialogProperties (compose ui on Android
// only), whose decorFitsSystemWindows the desktop class lacks: false lets the dialog's content reach
// under the system bars, which the desktop class expresses as usePlatformInsets = false.
package androidx.compose.ui.window

fun DialogProperties(
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    usePlatformDefaultWidth: Boolean = true,
    decorFitsSystemWindows: Boolean,
): DialogProperties = DialogProperties(
    dismissOnBackPress = dismissOnBackPress,
    dismissOnClickOutside = dismissOnClickOutside,
    usePlatformDefaultWidth = usePlatformDefaultWidth,
    usePlatformInsets = decorFitsSystemWindows,
)
