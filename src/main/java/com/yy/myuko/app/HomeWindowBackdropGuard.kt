package com.yy.myuko.app

import android.view.Choreographer
import android.view.View
import android.view.ViewTreeObserver
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.yy.myuko.shared.presentation.screen.main.HomeWindowBackdrop

/**
 * Activity/Window guard for the Home feed background.
 *
 * Installs a [WindowBackdropSwap] fed by [HomeWindowBackdrop]: the Window
 * background is replaced by a [HomeWindowBackdropDrawable], the previous
 * background is handed back for restoring, and the swap is notified on stop,
 * after the first frame following a start, and on configuration changes.
 */
object HomeWindowBackdropGuard {

    /**
     * Runs [block] on the frame after the next pre-draw pass of [view].
     */
    private fun afterFirstFrame(view: View, block: () -> Unit) {
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removing a listener from a dead observer throws, so it is skipped then.
                if (view.viewTreeObserver.isAlive) {
                    view.viewTreeObserver.removeOnPreDrawListener(this)
                }
                // Deferred one frame, so block runs after the frame this pre-draw starts.
                Choreographer.getInstance().postFrameCallback { block() }
                // Returning true lets the pending draw go ahead.
                return true
            }
        })
    }

    fun install(activity: ComponentActivity) {
        val window = activity.window
        val swap = WindowBackdropSwap(
            spec = HomeWindowBackdrop::current,
            applyWindowBackground = { spec ->
                val previous = window.decorView.background
                window.setBackgroundDrawable(HomeWindowBackdropDrawable(spec))
                previous
            },
            restoreBackground = { previous -> window.setBackgroundDrawable(previous) },
            log = { message -> Log.i("HomeWindowBackdrop", message) },
            logError = { message -> Log.w("HomeWindowBackdrop", message) },
        )

        // Events reach the swap on the main thread, in lifecycle order.
        activity.lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_STOP -> swap.onStop()
                    // Without an applied swap, a start sends the swap nothing.
                    Lifecycle.Event.ON_START -> if (swap.applied) {
                        afterFirstFrame(window.decorView) { swap.onFirstFrame() }
                    }
                    else -> Unit
                }
            },
        )
        // Let the swap react to rotations and other configuration changes.
        activity.addOnConfigurationChangedListener { swap.onConfigurationChanged() }
    }
}
