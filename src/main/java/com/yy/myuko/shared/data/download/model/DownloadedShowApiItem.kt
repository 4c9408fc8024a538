/*
 * Holds one downloaded show's summary; missing keys decode to zero or empty defaults.
 */
package com.yy.myuko.shared.data.download.model

import kotlinx.serialization.Serializable

@Serializable
data class DownloadedShowApiItem(
    val videoId: Long = 0,
    val videoTitle: String = "",
    val coverUrl: String = "",
    val episodeCount: Int = 0,
    val totalSize: Long = 0,
)
