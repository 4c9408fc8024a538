/*
 * When the host leaves composition, logs the hashes of the player and its inner implementation,
 * records the exit with whether the page was active, and clears this player's direct-face attach
 * signal. The active flag is the value captured at construction.
 */
package com.yy.myuko.feature.videoplayer.ui

import androidx.compose.runtime.DisposableEffectResult
import com.yy.myuko.feature.videoplayer.diag.SurfaceDiag
import com.yy.myuko.feature.videoplayer.player.DirectFaceAttachSignal
import com.yy.myuko.feature.videoplayer.player.MyukoGarlenexMediampPlayer

private class SurfaceDisposeEffect(
    private val mediampPlayer: MyukoGarlenexMediampPlayer,
    private val isActivePage: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        VideoPlayerSurfaceLogger.d { "garlenex_surface_dispose player=${mediampPlayer.hashCode()} garlenexPlayer=${mediampPlayer.impl.hashCode()}" }
        SurfaceDiag.log("surface_host_exit", null, mediampPlayer, "active=$isActivePage")
        DirectFaceAttachSignal.clear(mediampPlayer)
    }
}
