/*
 * Flags for each controller part that VideoScaffold reads to decide which layers to compose;
 * PlayerControllerState switches between the two presets.
 */
package com.yy.myuko.feature.videoplayer.ui

/** Which parts of the player controller are shown. */
data class ControllerVisibility(
    val topBar: Boolean,
    val bottomBar: Boolean,
    val detachedSlider: Boolean,
    val gestureLock: Boolean,
) {
    companion object {
        /**
         * The full view still leaves the detached slider off.
         */
        val Visible = ControllerVisibility(topBar = true, bottomBar = true, detachedSlider = false, gestureLock = true)
        val Invisible = ControllerVisibility(topBar = false, bottomBar = false, detachedSlider = false, gestureLock = false)
    }
}
