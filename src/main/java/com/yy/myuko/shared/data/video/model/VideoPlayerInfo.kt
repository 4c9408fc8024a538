/*
 * Serializable video player entry; every field has a default, so missing keys still decode.
 */
package com.yy.myuko.shared.data.video.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoPlayerInfo(
    val playerCode: String = "",
    val playerName: String = "",
    val preload: Int? = null,
)
