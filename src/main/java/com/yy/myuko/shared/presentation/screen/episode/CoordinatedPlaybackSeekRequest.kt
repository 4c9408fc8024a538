package com.yy.myuko.shared.presentation.screen.episode

/** 由播放状态机协调执行的一次跳转：把 [selection] 跳到 [positionMs]。 */
data class CoordinatedPlaybackSeekRequest(
    val selection: EpisodeSelection,
    val positionMs: Long,
    val origin: PlaybackSeekOrigin = PlaybackSeekOrigin.User,
)
