package com.yy.myuko.shared.presentation.screen.episode

/** 弹幕举报提交时绑定的播放位置：打开举报时的选集。 */
data class DanmakuReportPlaybackAnchor(
    val selection: EpisodeSelection?,
)
