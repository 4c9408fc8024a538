package com.yy.myuko.core.ui.foundation.layout

import android.app.Activity
import android.view.OrientationEventListener
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Observes the device's physical orientation while a large-screen Activity is in
 * fullscreen. It records the pre-fullscreen posture when fullscreen is entered and
 * the latest raw sensor degrees when it is exited; the caller turns the degrees
 * into a posture via [postureFromOrientationDegrees].
 *
 * A single shared instance, so at most one orientation listener is registered.
 * The caller must [stopAndRead] after every start so the sensor is disabled.
 */
internal object FullscreenPostureTracker {
    /** True between [start] and [stopAndRead]. Guards callers from double-start. */
    var active = false
        /**
         * Stays true after start even when no listener could be created, so stopAndRead is still
         * needed.
         */
        private set

    /** Posture captured at [start]; null before a start or after [clearBeforeFullscreen]. */
    var beforeFullscreen: ScreenPosture? = null
        private set

    /** Clears the pre-fullscreen posture. */
    fun clearBeforeFullscreen() {
        beforeFullscreen = null
    }
    private var listener: OrientationEventListener? = null

    // Written from the sensor callback and read on fullscreen exit.
    @Volatile
    internal var lastDegrees = OrientationEventListener.ORIENTATION_UNKNOWN

    private var lifecycleOwner: LifecycleOwner? = null
    /**
     * Pauses the sensor while the activity is stopped. On destroy it stops fully so the singleton
     * drops the owner, but keeps beforeFullscreen.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> listener?.enable()
            Lifecycle.Event.ON_STOP -> listener?.disable()
            Lifecycle.Event.ON_DESTROY -> stopAndRead()
            else -> Unit
        }
    }

    fun start(activity: Activity) {
        // A repeated start would overwrite the pre-fullscreen posture with the landscape already
        // in effect.
        if (active) return
        active = true
        beforeFullscreen = activity.currentScreenPosture()
        // Reset so a previous session's reading is never returned.
        lastDegrees = OrientationEventListener.ORIENTATION_UNKNOWN
        // The application context keeps the listener from holding the Activity.
        val appContext = activity.applicationContext
        // Devices that cannot detect orientation leave the listener null.
        listener = object : OrientationEventListener(appContext) {
            override fun onOrientationChanged(orientation: Int) {
                lastDegrees = orientation
            }
        }.takeIf { it.canDetectOrientation() }?.also {
            it.enable()
        }
        // The lifecycle observer is added only when a listener exists.
        listener?.let {
            // Hosts without a LifecycleOwner leave the listener ungated by lifecycle.
            (activity as? LifecycleOwner)?.let { owner ->
                lifecycleOwner = owner
                owner.lifecycle.addObserver(lifecycleObserver)
            }
        }
    }

    /**
     * Stops observing and returns the last-known raw sensor orientation degrees
     * (or [OrientationEventListener.ORIENTATION_UNKNOWN]).
     */
    fun stopAndRead(): Int {
        active = false
        listener?.disable()
        listener = null
        lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
        lifecycleOwner = null
        // lastDegrees is not reset here, so a second call returns the same reading.
        return lastDegrees
    }
}
