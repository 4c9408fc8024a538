/*
 * Hides the player controller four seconds after it becomes visible; when full visibility is
 * requested, the function returns at once and nothing is hidden.
 */
package com.yy.myuko.feature.videoplayer.ui.gesture

import androidx.compose.runtime.snapshotFlow
import com.yy.myuko.feature.videoplayer.ui.ControllerVisibility
import com.yy.myuko.feature.videoplayer.ui.PlayerControllerState
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectControllerVisibility(
    controllerState: PlayerControllerState,
    isFullVisible: Boolean,
) {
    if (!isFullVisible) {
        // snapshotFlow emits only on change and collectLatest cancels a pending delay, so a drop
        // to Invisible resets the timer.
        snapshotFlow {
            controllerState.visibility != ControllerVisibility.Invisible
        }.collectLatest { visible ->
            if (visible) {
                delay(4.seconds)
                controllerState.hide()
            }
        }
    }
}
