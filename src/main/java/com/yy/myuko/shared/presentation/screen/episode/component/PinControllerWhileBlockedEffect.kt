/*
 * Keeps the player controller pinned in its always-on state while blocked, through a requester
 * tagged "blockingOverlay".
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.yy.myuko.feature.videoplayer.ui.PlayerControllerState
import com.yy.myuko.feature.videoplayer.ui.rememberAlwaysOnRequester

/**
 * 在覆盖层遮挡播放器期间（[blocked]），钳住控制器常显态；效果结束时归还给控制器。
 */
@Composable
internal fun PinControllerWhileBlockedEffect(
    controllerState: PlayerControllerState,
    blocked: Boolean,
) {
    val requester = rememberAlwaysOnRequester(controllerState, "blockingOverlay")
    // Keyed on blocked, so a change to false disposes the effect and releases the requester.
    DisposableEffect(requester, blocked) {
        if (blocked) requester.request()
        onDispose { requester.release() }
    }
}
