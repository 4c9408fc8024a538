package com.yy.myuko.shared.domain.playhistory.model

/**
 * 继续观看项
 */
data class ContinueWatchingItem(
    val videoId: String,
    val videoTitle: String,
    val coverUrl: String,
    val playerCode: String,
    val episodeNum: Int,
    val episodeName: String,
    val positionMs: Long,
    val durationMs: Long
) {
    /** 观看进度比例（positionMs / durationMs），时长未知时为 0 */
    val playProgress: Float get() = if (durationMs > 0) positionMs.toFloat() / durationMs else 0f
}
