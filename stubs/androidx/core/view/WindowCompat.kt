// Stand-in for androidx.core.view.WindowCompat (androidx.core:core, Android only).
package androidx.core.view

import android.view.View
import android.view.Window

object WindowCompat {
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) =
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)

    @JvmStatic
    fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window, view)
}
