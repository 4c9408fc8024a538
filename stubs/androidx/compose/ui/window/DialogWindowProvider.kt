// Stand-in for androidx.compose.ui.window.DialogWindowProvider (compose ui on Android only): the view of a
// dialog that has its own platform window. Dialogs of the desktop compose build have none.
package androidx.compose.ui.window

import android.view.Window

interface DialogWindowProvider {
    val window: Window
}
