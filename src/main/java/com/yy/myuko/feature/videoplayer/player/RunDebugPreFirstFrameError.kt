/*
 * Waits for the spec's delay, then injects a NetworkTimeout error only if the first frame still
 * has not rendered. Teardown follows the same sequence the real first-frame stall uses.
 */
package com.yy.myuko.feature.videoplayer.player

import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 调试用：delayMs 后若仍未首帧，则注入 NetworkTimeout 错误。
 * 已首帧 = 正常播，跳过。
 */
internal suspend fun MyukoGarlenexMediampPlayer.runDebugPreFirstFrameError(
    spec: DebugPreFirstFrameError.Spec,
    scope: CoroutineScope,
) {
    delay(spec.delayMs)
    // The wait has finished, so the stored job reference is cleared before either branch runs.
    debugPreFirstFrameErrorJob = null
    if (firstFrameRenderedState.value) {
        MyukoGarlenexMediampPlayer.logger.i { "GarlenexPlayer event=debug_prefirstframe_err skipped=first_frame player=${scope.hashCode()}" }
        return
    }
    val message = "debug_prefirstframe_err: injected ${spec.delayMs}ms after play submit without first frame engine=${garlenexPlayer.activeEngine}"
    MyukoGarlenexMediampPlayer.logger.w {
        "GarlenexPlayer event=debug_prefirstframe_err fired delayMs=${spec.delayMs} hostPosMs=${currentPositionMillis.value} player=${scope.hashCode()}"
    }
    // Teardown order: drop any pending error hold, pause the engine, mark ERROR, close the
    // gateway, then publish the error with the flag set to true.
    cancelErrorHold()
    garlenexPlayer.pause()
    updateBufferingState(PlayState.ERROR)
    closePlaybackGateway()
    publishError(GarlenexError.NetworkTimeout(message), true)
}
