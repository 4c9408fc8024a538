package com.yy.myuko.shared.presentation.screen.episode.danmaku.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.yy.myuko.feature.danmaku.ui.DanmakuRenderHost
import com.yy.myuko.feature.videoplayer.ui.LocalPlayerTopBarBottomInRoot
import kotlin.math.roundToInt

/** Owner of the top reservation that keeps danmaku below the player's top bar. */
private const val TOP_BAR_RESERVE_OWNER = "top_bar"

/**
 * Reserves the height down to the bottom of the player's top bar at the top of [host] while the
 * bar is laid out, so danmaku run below it; the reservation is taken back when the bar goes or
 * this leaves composition.
 */
@Composable
fun RegisterTopBarDanmakuReserve(host: DanmakuRenderHost) {
    val topBarBottomPx = LocalPlayerTopBarBottomInRoot.current.roundToInt()
    DisposableEffect(host, topBarBottomPx) {
        host.reserveTop(TOP_BAR_RESERVE_OWNER, topBarBottomPx)
        onDispose { host.reserveTop(TOP_BAR_RESERVE_OWNER, 0) }
    }
}
