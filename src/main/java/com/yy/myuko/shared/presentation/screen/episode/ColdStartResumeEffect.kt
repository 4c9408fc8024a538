/*
 * On a cold start while playing, drops any cast resume snapshot left for a different video, then,
 * if an armed snapshot matches this video and episode, stores its position and dispatches Cast.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.State

/**
 * 进程在后台被杀后的冷启动：当前在播时，若已开了别的片则清掉接回快照；
 * 若本片本集有已武装的接回快照，则按快照进度接回投屏。
 */
internal suspend fun EpisodeViewModel.coldStartResumeEffect(state: State<EpisodeState.Active>) {
    val playing = state.snapshot.playback as? PlaybackState.Playing ?: return
    if (castPlaybackSession.dropColdStartResumeForOtherVideo(state.snapshot.videoId)) {
        logger.i { "bg_kill 开了别的片，清接回快照：videoId=${state.snapshot.videoId}" }
    }
    val armed =
        castPlaybackSession
            .takeArmedColdStartResume(state.snapshot.videoId, playing.selection.episodeNum)
            ?: return
    logger.i {
        "bg_kill 接回投屏：${armed.deviceName} 第${armed.episodeNum}集 @${armed.positionMillis}ms"
    }
    // The snapshot position is stored before Cast is dispatched, so it is already set when that
    // action is handled.
    castResumeStartPositionMillis = armed.positionMillis
    dispatchAction(EpisodeAction.Cast)
}
