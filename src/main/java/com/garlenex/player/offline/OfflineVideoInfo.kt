/*
 * Describes one downloaded video: its metadata, byte progress, timestamps and whether the download
 * completed.
 */
package com.garlenex.player.offline

import androidx.annotation.Keep

@Keep
data class OfflineVideoInfo(
    val videoId: String,
    val title: String,
    val duration: Long,
    val definition: String,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val downloadedAt: Long,
    val lastPlayedAt: Long,
    val isComplete: Boolean
)
