/*
 * Identifies a cloud VOD video, its code and episode number.
 */
package com.yy.myuko.feature.videoplayer.player

data class CloudVodTicketContext(
    val videoId: String,
    val code: String,
    val episodeNum: Int,
)
