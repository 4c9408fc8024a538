// Stand-in for androidx.core.view.WindowInsetsControllerCompat (androidx.core:core, Android only):
// the calls the app makes, on the platform WindowInsetsController of the window.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

class WindowInsetsControllerCompat(window: Window, @Suppress("UNUSED_PARAMETER") view: View) {
    /**
     * Unlike androidx.core, which falls back to older window flags before API 30, this stub
     * requires the platform insets controller and ignores the view.
     */
    private val controller: WindowInsetsController = window.insetsController!!

    fun show(types: Int) = controller.show(types)

    fun hide(types: Int) = controller.hide(types)

    var systemBarsBehavior: Int
        get() = controller.systemBarsBehavior
        set(value) { controller.systemBarsBehavior = value }

    var isAppearanceLightStatusBars: Boolean
        get() = isAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        set(value) = setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, value)

    var isAppearanceLightNavigationBars: Boolean
        get() = isAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        set(value) = setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, value)

    private fun isAppearance(mask: Int) = controller.systemBarsAppearance and mask != 0

    private fun setAppearance(mask: Int, on: Boolean) = controller.setSystemBarsAppearance(if (on) mask else 0, mask)

    companion object {
        const val BEHAVIOR_DEFAULT = WindowInsetsController.BEHAVIOR_DEFAULT
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
