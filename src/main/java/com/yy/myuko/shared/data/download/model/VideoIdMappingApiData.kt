/*
 * Wraps the video ID mapping items; a missing list decodes as empty.
 */
package com.yy.myuko.shared.data.download.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoIdMappingApiData(
    val items: List<VideoIdMappingApiItem> = emptyList(),
)
