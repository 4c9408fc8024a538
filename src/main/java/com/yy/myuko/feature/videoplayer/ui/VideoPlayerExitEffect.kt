/*
 * Runs when the owning effect leaves composition and logs the preview flag as it reads at that
 * moment, not at creation, plus the player hash.
 */
package com.yy.myuko.feature.videoplayer.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import org.openani.mediamp.MediampPlayer

private class VideoPlayerExitEffect(
    private val player: MediampPlayer,
    private val isPreviewingState: State<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // 离开时只记录状态，不释放播放器。
        VideoPlayerSurfaceLogger.d {
            "video_player_exit preview=${isPreviewingState.value} " +
                "player=${player.hashCode()}"
        }
    }
}
