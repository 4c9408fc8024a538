/*
 * Serializable data describing one video module, with its display settings and video items.
 */
package com.yy.myuko.shared.data.home.model

import kotlinx.serialization.Serializable

/**
 * When decoding, id, name, k, cover and layout must be present; any other missing field takes its
 * default, such as returnLimit becoming 10.
 */
@Serializable
data class VideoModuleInfo(
    val id: String, val name: String, val k: String,
    val cover: String, val layout: String,
    val displayCount: Int = 0,
    val displayRows: Int = 0,
    val returnLimit: Int = 10,
    val builtin: Boolean = false,
    val displayFields: VideoModuleDisplayFieldsApi = VideoModuleDisplayFieldsApi(),
    val boardTabs: List<String> = emptyList(),
    val items: List<GuessYouLikeVideoApiItem> = emptyList()
)
