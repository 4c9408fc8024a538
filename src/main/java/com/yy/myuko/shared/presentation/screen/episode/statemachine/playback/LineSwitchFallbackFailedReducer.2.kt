package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackRetryContext
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/**
 * 播放中换线兜底失败：清除慢启动回退记录、停止播放器，转为 [PlaybackState.Error.Source]，
 * 重试上下文保留当前画质、进度、倍速与画面比例。
 */
internal class LineSwitchFallbackFailedReducer(private val machine: PlaybackStateMachine) {

    suspend operator fun invoke(state: ChangeableState<PlaybackState.Playing>, act: PlaybackAction.LineSwitchFallbackFailed): ChangedState<PlaybackState> {
        val cur = state.snapshot
        PlaybackStateMachine.Logger.w { "event=line_switch_fallback_failed episode=${cur.selection.episodeName} state=playing" }
        // The revert-restart record is keyed by `decodeRetryKey(selection)` and is cleared before
        // the player stops.
        machine.slowStartStepLedger.clearRevertRestart(decodeRetryKey(cur.selection))
        machine.onStopPlayer(cur.selection.episodeName, cur.selection.episodeNum)
        return state.override { buildErrorSource(cur, act, this) }
    }

    private fun buildErrorSource(
        cur: PlaybackState.Playing,
        act: PlaybackAction.LineSwitchFallbackFailed,
        playing: PlaybackState.Playing,
    ) = PlaybackState.Error.Source(
        selection = cur.selection, message = act.message,
        retryContext = PlaybackRetryContext(
            quality = cur.selectedQuality.quality, positionMs = act.resumePositionMs ?: 0L,
            playbackSpeed = cur.playbackSpeed, aspectRatioMode = cur.aspectRatioMode,
            fromSame = true, skipLocal = cur.skipLocal, allowServerPlaylist = cur.allowServerPlaylist,
        ),
    )
}
