package com.yy.myuko.application.cast

/**
 * Data class: equality, hashCode and copy cover all three fields.
 */
data class CastMediaMetadataModel(
    val title: String,
    val artist: String,
    val durationMillis: Long,
)
