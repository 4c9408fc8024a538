/*
 * Serializable snapshot of a cast session kept for resuming later: target device, episode
 * identity, position and duration in milliseconds, and when it was saved.
 */
package com.yy.myuko.shared.domain.cast

import kotlinx.serialization.Serializable

@Serializable
data class CastResumeRecord(
    val deviceId: String,
    val deviceName: String,
    val deviceLocation: String? = null,
    val videoId: String,
    val videoTitle: String,
    val playerCode: String,
    val episodeName: String,
    val episodeNum: Int,
    val positionMillis: Long,
    /** 当时已加载视频的总时长；缺少此字段时为 0。 */
    val durationMillis: Long = 0L,
    val savedAtMillis: Long,
)
