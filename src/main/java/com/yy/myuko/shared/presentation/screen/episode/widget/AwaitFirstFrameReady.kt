/*
 * Suspends until the incoming player owns the placement and, when supported, has rendered a frame,
 * using Compose snapshot state and an optional player feature flow.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.runtime.snapshotFlow
import com.yy.myuko.feature.videoplayer.data.PlaybackFirstFrame
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.openani.mediamp.MediampPlayer

/**
 * 等待 [placement] 归属到 [incoming]，若播放器提供 [PlaybackFirstFrame]，再等其首帧渲染完成，最后短暂延迟。
 */
internal suspend fun awaitFirstFrameReady(
    incoming: MediampPlayer,
    placement: EpisodeVideoPlacement,
) {
    snapshotFlow { placement.owner != null && placement.ownerPlayer === incoming }
        .first { ready -> ready }

    val firstFrame = incoming.features[PlaybackFirstFrame]
    if (firstFrame != null) {
        // A null rendered flow skips this wait, leaving only the fixed delay.
        firstFrame.rendered
            ?.first { rendered -> rendered }
    }
    delay(120L)
}
