/*
 * Hides the status and navigation bars of the dialog window that encloses the current composable.
 * It also reports the host view's isImmersiveHostKeepingBarsHidden value. The effect hides the
 * bars at once and again through a posted runnable, so the hide is applied a second time later.
 */
package com.yy.myuko.core.ui.foundation.widgets

import android.view.View
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.yy.myuko.core.ui.foundation.layout.isImmersiveHostKeepingBarsHidden

@Composable
internal fun KeepImmersiveInDialogWindowEffect() {
    val view = LocalView.current
    // Keyed on view, so a different view restarts the effect. Disposal removes the posted runnable
    // so that it does not run after the effect has left.
    DisposableEffect(view) {
        val hide = Runnable { hideSystemBarsInDialogWindow(view) }
        hide.run()
        view.post(hide)
        onDispose {
            view.removeCallbacks(hide)
        }
    }
}

private fun hideSystemBarsInDialogWindow(view: View) {
    var current: View? = view
    var dialogWindow: Window? = null
    // Walk up the view tree until a dialog window is found.
    while (current != null && dialogWindow == null) {
        // Each ancestor is checked in turn, and the first DialogWindowProvider found supplies the
        // window.
        dialogWindow = (current as? DialogWindowProvider)?.window
        current = current.parent as? View
    }
    // If no ancestor provides a window, the function returns without changing any bars.
    val window = dialogWindow ?: return
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    // A swipe shows the hidden bars only transiently.
    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    controller.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
}

@Composable
internal fun rememberHostSystemBarsKeptHidden(keepHidden: Boolean): Boolean {
    val view = LocalView.current
    // The value is read once and cached. It is read again only when keepHidden changes, not when
    // the view changes.
    return remember(keepHidden) { view.isImmersiveHostKeepingBarsHidden() }
}
