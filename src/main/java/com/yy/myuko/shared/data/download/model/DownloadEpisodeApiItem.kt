/*
 * Serializable download episode record whose fields all have defaults, so missing keys decode as
 * zero, empty or false.
 */
package com.yy.myuko.shared.data.download.model

import kotlinx.serialization.Serializable

@Serializable
data class DownloadEpisodeApiItem(
    val id: Long = 0,
    val name: String = "",
    val episodeNumber: Int = 0,
    val fileSize: Long = 0,
    val duration: Long = 0,
    val isVip: Boolean = false
)
