/*
 * Holds optional startup diagnostics for one playback session: outcome, first-frame milliseconds
 * and extra key-value pairs.
 */
package com.yy.myuko.shared.domain.playback.model

/** 启动分段诊断补充信息（可选字段）。 */
data class PlaybackStartupSegments(
    val sessionId: String,
    val videoId: Long?,
    val episodeId: Long?,
    val outcome: String,
    val firstFrameMs: Long,
    val extra: Map<String, String>,
) {
    companion object
}
