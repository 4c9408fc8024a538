package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.yy.myuko.shared.presentation.widget.platformAndroidSdkInt

/**
 * Whether the player's shared move between layouts is animated on this device. The public
 * config reaches [SharedMoveStepA12] at boot; its Android 12 switch is taken in when the screen
 * first composes this.
 */
@Composable
fun rememberEpisodeSharedMoveAnimated(): Boolean {
    val state = remember {
        SharedMoveStepState(sdkInt = { platformAndroidSdkInt() }).apply {
            applyConfigs(mapOf(SharedMoveStepA12.CONFIG_KEY to SharedMoveStepA12.remoteStepOn.toString()))
        }
    }
    return state.sharedMoveAnimated()
}
