/*
 * Carries the video, code and episode number for a download resolve call as a
 * kotlinx.serialization model.
 */
package com.yy.myuko.shared.data.download.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault belongs to the experimental kotlinx.serialization
 * API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class DownloadResolveRequest(
    val videoId: String,
    val code: String,
    val episodeNum: Int,
    val quality: String = "",
    // Always sent, even when left at its default
    @EncodeDefault
    val caps: List<String> = listOf("dlcp")
)
