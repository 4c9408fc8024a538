/*
 * Holds the player code and episode name and number that were chosen.
 */
package com.yy.myuko.shared.domain.playback.model

data class InitialSelectionResult(
    val playerCode: String,
    val episodeName: String,
    val episodeNum: Int
)
