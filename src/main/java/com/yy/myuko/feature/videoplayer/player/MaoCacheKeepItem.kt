/*
 * Holds one engine keep entry: URL, optional cache-source key, position.
 */
package com.yy.myuko.feature.videoplayer.player

data class MaoCacheKeepItem(
    val url: String,
    val cacheSource: String?,
    val posMs: Long,
)
