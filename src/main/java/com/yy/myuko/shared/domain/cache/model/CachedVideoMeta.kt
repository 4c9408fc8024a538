/*
 * Video title and cover URL, with optional local cover path, default aspect ratio and a local-only
 * flag.
 */
package com.yy.myuko.shared.domain.cache.model

data class CachedVideoMeta(
    private val videoId: Long,
    val title: String,
    val coverUrl: String,
    val coverLocalPath: String?,
    val defaultAspectRatio: String?,
    val isLocalOnly: Boolean,
)
