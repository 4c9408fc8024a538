package com.yy.myuko.core.system.features

import android.app.Activity
import android.content.Context
import android.provider.Settings
import com.yy.myuko.core.platform.findActivity

/** Screen brightness of the current window, as a fraction 0..1. */
interface BrightnessManager {
    fun getBrightness(): Float

    fun setBrightness(brightness: Float)
}

/**
 * Brightness of the activity's window; until the window sets its own, the system brightness
 * (0..255) is read.
 */
private class WindowBrightnessManager(private val activity: Activity) : BrightnessManager {
    override fun getBrightness(): Float {
        val own = activity.window.attributes.screenBrightness
        if (own >= 0f) return own
        val system = runCatching {
            Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        }.getOrDefault(128)
        return (system / 255f).coerceIn(0f, 1f)
    }

    override fun setBrightness(brightness: Float) {
        val attributes = activity.window.attributes
        attributes.screenBrightness = brightness.coerceIn(0f, 1f)
        activity.window.attributes = attributes
    }
}

/** The brightness of the window this context belongs to; null outside an activity. */
val Context.brightnessManager: BrightnessManager?
    get() = findActivity()?.let(::WindowBrightnessManager)

