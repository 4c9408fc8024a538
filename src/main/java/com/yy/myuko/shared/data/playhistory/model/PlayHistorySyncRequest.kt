/*
 * Serializable request body that reports one episode's playback progress; videoId is a String
 * here, while the Room entities store it as a Long.
 */
package com.yy.myuko.shared.data.playhistory.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayHistorySyncRequest(
    val videoId: String,
    val episodeNum: Int,
    val playProgress: Long,
    val playDuration: Long,
    val lastPlayTime: Long,
    val videoSource: String,
    val totalDuration: Long,
    val playStatus: Int,
    val deviceId: String,
    val platform: String,
    val reportSource: String,
    val appVersion: String,
)
