package com.yy.myuko.core.ui.foundation.layout

import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.view.WindowCompat
import java.lang.ref.WeakReference

/**
 * Keeps the system bars hidden through window-focus changes for one Activity at a
 * time: whenever its window regains focus, the bars are hidden again. A new
 * [keepHidden] call replaces the previous listener.
 */
internal object ImmersiveKeeper {
    /**
     * Weak reference so the singleton does not retain the view tree after the activity is gone.
     */
    private var decor: WeakReference<View>? = null
    private var listener: ViewTreeObserver.OnWindowFocusChangeListener? = null

    /** True while a focus-keeper is registered on a decor view that is still attached. */
    val isActive: Boolean
        get() = listener != null && decor?.get()?.isAttachedToWindow == true

    fun keepHidden(activity: Activity, types: Int) {
        // Only one activity is kept at a time, so any earlier listener is removed first.
        release()
        val view = activity.window.decorView
        // Weak local ref: breaks the listener→Activity strong chain so the
        // Activity can be GC'd even if this listener were somehow never removed.
        val ref = WeakReference(activity)
        // Losing focus does nothing; the bars are hidden again only when focus returns.
        val l = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            if (hasFocus) {
                val a = ref.get() ?: return@OnWindowFocusChangeListener
                WindowCompat.getInsetsController(a.window, a.window.decorView).hide(types)
            }
        }
        view.viewTreeObserver.addOnWindowFocusChangeListener(l)
        decor = WeakReference(view)
        listener = l
    }

    fun release() {
        // If the decor view was already collected, the listener cannot be unregistered and is
        // simply dropped.
        decor?.get()?.let { view ->
            listener?.let { l ->
                if (view.viewTreeObserver.isAlive) {
                    view.viewTreeObserver.removeOnWindowFocusChangeListener(l)
                }
            }
        }
        decor = null
        listener = null
    }
}
