package com.yy.myuko.shared.data.popup

import kotlinx.serialization.Serializable

/**
 * Per-popup cache metadata: id, version, content hash, size on disk and
 * last use time.
 */
@Serializable
data class WebPopupCacheEntry(
    val id: String,
    val version: Int,
    val contentHash: String,
    val bytes: Long,
    val lastUsedMs: Long,
)
