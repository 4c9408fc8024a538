package com.yy.myuko.business.videodownload.protocol

/** The media playlist an HLS source resolved to, with ads stripped ([adCount] of them). */
data class HlsSourceInspection(
    val mediaPlaylistUrl: String,
    val playlist: M3u8Playlist.Media,
    val adCount: Int = 0,
)
