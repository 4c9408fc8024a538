package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection

/** 解析阶段判定线路损坏时上报给宿主的事实：哪一集、哪条线路、原因文案。 */
data class LineBrokenReport(
    val selection: EpisodeSelection,
    val message: String,
)
