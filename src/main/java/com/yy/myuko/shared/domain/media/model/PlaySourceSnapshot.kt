/*
 * Holds one play source's code, display name and ordering position.
 */
package com.yy.myuko.shared.domain.media.model

data class PlaySourceSnapshot(
    val playerCode: String,
    val playerName: String,
    val sortOrder: Int
)
