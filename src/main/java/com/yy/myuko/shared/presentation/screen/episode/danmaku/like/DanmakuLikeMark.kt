package com.yy.myuko.shared.presentation.screen.episode.danmaku.like

/** 点赞显示快照，可链接上一个快照 [rollback]。 */
data class DanmakuLikeMark(
    val likes: Int,
    val liked: Boolean,
    val inFlight: Boolean,
    val rollback: DanmakuLikeMark?,
)
