// Stand-in for androidx.core.view.WindowInsetsCompat (androidx.core:core, Android only): wraps the
// platform WindowInsets.
package androidx.core.view

import android.view.WindowInsets
import androidx.core.graphics.Insets

@Suppress("DEPRECATION")
class WindowInsetsCompat(private val insets: WindowInsets) {
    fun getInsetsIgnoringVisibility(typeMask: Int) = Insets.toCompatInsets(insets.getInsetsIgnoringVisibility(typeMask))
    val stableInsetLeft get() = insets.stableInsetLeft
    val stableInsetTop get() = insets.stableInsetTop
    val stableInsetRight get() = insets.stableInsetRight
    val stableInsetBottom get() = insets.stableInsetBottom
    val systemWindowInsets get() = Insets.toCompatInsets(insets.systemWindowInsets)
    fun inset(left: Int, top: Int, right: Int, bottom: Int) = WindowInsetsCompat(insets.inset(left, top, right, bottom))
    fun toWindowInsets(): WindowInsets? = insets

    object Type {
        @JvmStatic fun statusBars() = WindowInsets.Type.statusBars()
        @JvmStatic fun navigationBars() = WindowInsets.Type.navigationBars()
        @JvmStatic fun systemBars() = WindowInsets.Type.systemBars()
        @JvmStatic fun displayCutout() = WindowInsets.Type.displayCutout()
    }

    companion object {
        @JvmStatic fun toWindowInsetsCompat(insets: WindowInsets) = WindowInsetsCompat(insets)
    }
}
