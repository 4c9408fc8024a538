package com.yy.myuko.shared.domain.playhistory.model

/**
 * 保存播放记录入参。
 */
data class SavePlayHistoryInput(
    val videoId: String,
    val videoTitle: String,
    val coverUrl: String,
    val playerCode: String,
    val episodeNum: Int,
    val episodeName: String,
    val positionMs: Long,
    val durationMs: Long,
    val lastPlayTime: Long,
    val cloudFlush: Boolean,
)
