/*
 * Runs once per frame, removing expired positioned danmaku at the host's current time and bumping
 * overlayFrame, until the layer is empty.
 */
package com.yy.myuko.feature.danmaku.dfm

import androidx.compose.runtime.withFrameNanos

suspend fun runPositionedOverlayLoop(frozen: Boolean, host: DfmDanmakuHost) {
    if (frozen) return
    if (host.positionedLayer.size <= 0) return
    withFrameNanos { }
    while (true) {
        val ms = host.currentDfmMillis()
        // A null time skips pruning but still waits a frame and retries.
        if (ms != null) {
            host.positionedLayer.removeExpired(ms)
            host.overlayFrame.intValue += 1
        }
        if (host.positionedLayer.size <= 0) break
        withFrameNanos { }
    }
}
