package com.yy.myuko.shared.presentation.app

import android.content.res.Configuration
import android.content.res.Resources

/**
 * Reads the system's dark setting at the moment of the call, so an effect that arrives after the
 * composition read it still sees the current value; [composed] (the value the composition read)
 * answers when the system configuration cannot be read.
 */
object SystemDarkProbe {
    fun systemIsDark(composed: Boolean): Boolean = runCatching {
        val night = Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        when (night) {
            Configuration.UI_MODE_NIGHT_YES -> true
            Configuration.UI_MODE_NIGHT_NO -> false
            else -> composed
        }
    }.getOrDefault(composed)
}
