/*
 * Shows a held last-frame cover when the page reopens, but only while the page is active. It first
 * tries to extend a cover that is already showing. Otherwise it takes a fresh shot within 300 ms,
 * falls back to the cached frame for the same player and media key, and returns silently if
 * neither exists.
 */
package com.yy.myuko.feature.videoplayer.ui

import androidx.compose.runtime.State
import com.yy.myuko.feature.videoplayer.diag.SurfaceDiag
import com.yy.myuko.feature.videoplayer.player.MyukoGarlenexMediampPlayer
import kotlinx.coroutines.withTimeoutOrNull

internal class ReopenCoverHolder(
    private val mediampPlayer: MyukoGarlenexMediampPlayer,
    private val switchCover: SwitchLastFrameCover,
    private val currentHost: CurrentSurfaceHost,
    private val latestActivePage: State<Boolean>,
) {
    suspend operator fun invoke(retainMs: Long?) {
        if (!latestActivePage.value) return
        // A null retain time means a six-second hold.
        val waitMs = retainMs ?: 6_000L
        // Read once, before any suspension, so it fixes a lower bound for the start position.
        val capturePositionMs = mediampPlayer.currentPositionMillis.value
        // A lambda, so the position is re-evaluated whenever the cover reads it. For example,
        // captured 12000 and requested 9000 gives 12000.
        val requestedStartMs = {
            maxOf(capturePositionMs, mediampPlayer.requestedStartPositionForCoverMs())
        }
        // 已有封面在显示时只延长承托时间，不重新截图。
        if (switchCover.extendHeld(
                timeoutMs = waitMs,
                host = currentHost.view,
                diagPrefix = "reopen_cover",
                resumeTarget = requestedStartMs,
            )
        ) {
            return
        }
        // The 300 ms cap bounds only the fresh shot, not the extend or show calls.
        val cover = withTimeoutOrNull(300L) { reopenCoverShot(switchCover, currentHost) }
            ?: (
                // 截图超时或失败时退回到缓存的最后一帧。
                LastRenderedFrameCache.takeSame(mediampPlayer, mediampPlayer.coverMediaKey())
                    ?.also {
                        SurfaceDiag.log(
                            "reopen_cover_cached", null, mediampPlayer,
                            "size=${it.bitmap.width}x${it.bitmap.height}",
                        )
                    }
                    // The cached frame filled the whole face, so it covers the host from its origin.
                    ?.let { SwitchCover(it.bitmap, 0, 0, it.bitmap.width, it.bitmap.height) }
                )
            ?: return
        switchCover.showHeld(
            held = cover,
            host = currentHost.view,
            timeoutMs = waitMs,
            diagPrefix = "reopen_cover",
            resumeTarget = requestedStartMs,
        )
    }
}
