// Stand-in for androidx.core.view.ViewCompat (androidx.core:core, Android only).
package androidx.core.view

import android.view.View

object ViewCompat {
    @JvmStatic fun requestApplyInsets(view: View) = view.requestApplyInsets()

    @JvmStatic fun getRootWindowInsets(view: View): WindowInsetsCompat? = view.rootWindowInsets?.let(::WindowInsetsCompat)
}
