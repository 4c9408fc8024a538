/*
 * Serializable response envelope; success and message are private, so callers read only video.
 */
package com.yy.myuko.shared.data.video.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoInfoApiData(
    private val success: Boolean,
    private val message: String,
    val video: VideoInfoApiItem,
)
