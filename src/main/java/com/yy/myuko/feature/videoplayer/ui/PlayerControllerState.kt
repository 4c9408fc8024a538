package com.yy.myuko.feature.videoplayer.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** What the player controller shows, and whether gestures are locked; observable by Compose. */
class PlayerControllerState(
    initialVisibility: ControllerVisibility = ControllerVisibility.Invisible,
) {
    var visibility: ControllerVisibility by mutableStateOf(initialVisibility)
        private set

    /** Locked: gestures are ignored until the lock is released. */
    var isLocked: Boolean by mutableStateOf(false)

    /** The requesters that pin the controller visible ([AlwaysOnRequester.request]). */
    internal val alwaysOnRequesters = mutableSetOf<AlwaysOnRequester>()

    /**
     * Shows or hides the whole controller, which stays shown while a requester pins it; a value,
     * so it can be handed on as a callback.
     */
    val setFullVisible: (Boolean) -> Unit = { visible ->
        val shown = visible || alwaysOnRequesters.isNotEmpty()
        visibility = if (shown) ControllerVisibility.Visible else ControllerVisibility.Invisible
    }

    fun toggleFullVisible() = setFullVisible(visibility != ControllerVisibility.Visible)

    fun hide() = setFullVisible(false)
}
