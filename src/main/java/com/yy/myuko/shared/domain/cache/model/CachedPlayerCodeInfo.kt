/*
 * Pairs a player code string with its player name.
 */
package com.yy.myuko.shared.domain.cache.model

data class CachedPlayerCodeInfo(
    val playerCode: String,
    val playerName: String,
)
