/*
 * Reports every frame's time to the channel-switch trace while tracking is on; with tracking off
 * it returns at once.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.runtime.withFrameMillis
import com.yy.myuko.shared.presentation.screen.main.home.HomeChannelSwitchTrace

private object HomeCategoryPagerFrames {
    suspend operator fun invoke(trackFrames: Boolean) {
        if (!trackFrames) return
        // Ends only when the calling coroutine is cancelled.
        while (true) {
            withFrameMillis { frameTimeMillis ->
                HomeChannelSwitchTrace.process.onTransitionFrame(frameTimeMillis)
            }
        }
    }
}
