/*
 * After a fullscreen exit has locked the activity in portrait, a single shared orientation
 * listener counts consecutive landscape sensor readings. Once it has seen HELD_LANDSCAPE_STREAK of
 * them, it tears itself down and restores the default orientation. The listener follows the host's
 * lifecycle when the host is a LifecycleOwner: it is disabled on stop, re-enabled on start and
 * fully stopped on destroy. stop() clears all state and can be called when nothing is armed.
 */
package com.yy.myuko.core.ui.foundation.layout

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.OrientationEventListener
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Number of consecutive landscape readings needed: Landscape, Portrait, Landscape only reaches 1,
 * while two landscape readings in a row release the hold.
 */
private const val HELD_LANDSCAPE_STREAK = 2

/**
 * Watches the device orientation while portrait is held after a fullscreen exit,
 * and returns to the default orientation once the device is held in landscape.
 */
internal object HeldPortraitMonitor {
    private var listener: OrientationEventListener? = null

    /** Activity whose portrait hold is being watched. */
    internal var activity: Activity? = null

    /** Consecutive landscape readings from the orientation listener. */
    internal var landscapeStreak = 0

    private var lifecycleOwner: LifecycleOwner? = null
    private val lifecycleObserver = object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_START -> {
                    listener?.enable()
                }

                Lifecycle.Event.ON_STOP -> {
                    listener?.disable()
                }

                Lifecycle.Event.ON_DESTROY -> {
                    stop()
                }

                else -> {
                    // ON_CREATE, ON_RESUME, ON_PAUSE, ON_ANY — ignored
                }
            }
        }
    }

    fun start(host: Activity) {
        // Re-arming for the same host keeps the running listener and its streak.
        if (listener != null && activity == host) return
        stop() // clear any prior held-portrait monitor before arming a new one
        landscapeStreak = 0
        // The natural orientation is read once here, and every later reading is mapped with this
        // snapshot.
        val naturalPortrait = host.isNaturalPortraitByDisplay()
        val candidate = object : OrientationEventListener(host.applicationContext) {
            override fun onOrientationChanged(orientation: Int) {
                // Unknown readings neither count toward nor reset the streak.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return
                if (postureFromOrientationDegrees(orientation, naturalPortrait) != ScreenPosture.Landscape) {
                    landscapeStreak = 0
                    return
                }
                landscapeStreak += 1
                if (landscapeStreak >= HELD_LANDSCAPE_STREAK) {
                    releaseBackToAuto()
                }
            }

            /** Unregister and return to the default orientation. */
            private fun releaseBackToAuto() {
                // Captured before stop(), because stop() nulls the activity field.
                val currentActivity = activity
                stop()
                currentActivity?.let {
                    // Restores only if portrait is still requested, so a different orientation set
                    // since then is left untouched.
                    if (!it.isFinishing &&
                        it.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    ) {
                        it.applyDefaultOrientation()
                    }
                }
            }
        }
        // Without an orientation sensor, the monitor stays unarmed with its state already cleared
        // by stop().
        if (!candidate.canDetectOrientation()) return
        activity = host
        candidate.enable()
        listener = candidate
        (host as? LifecycleOwner)?.also { owner ->
            lifecycleOwner = owner
            owner.lifecycle.addObserver(lifecycleObserver)
        }
    }

    fun stop() {
        listener?.disable()
        listener = null
        lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
        lifecycleOwner = null
        activity = null
        landscapeStreak = 0
    }
}
