/*
 * Records a switch from one player code to another, with the target's name, for one episode.
 */
package com.yy.myuko.shared.domain.playback.usecase

data class CachedPlayerRedirect(
    val fromPlayerCode: String,
    val toPlayerCode: String,
    val toPlayerName: String,
    val episodeNum: Int,
)
