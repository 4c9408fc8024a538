// Stand-in for androidx.vectordrawable.graphics.drawable.Animatable2Compat (androidx.vectordrawable,
// Android only).
package androidx.vectordrawable.graphics.drawable

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable

interface Animatable2Compat : Animatable {
    fun registerAnimationCallback(callback: AnimationCallback)
    fun unregisterAnimationCallback(callback: AnimationCallback): Boolean
    fun clearAnimationCallbacks()

    abstract class AnimationCallback {
        open fun onAnimationStart(drawable: Drawable) {}
        open fun onAnimationEnd(drawable: Drawable) {}
    }
}
