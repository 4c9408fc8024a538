/*
 * Identifies an episode by video id and number for ErrorLineRound.
 */
package com.yy.myuko.shared.presentation.screen.episode

data class ErrorLineRoundEpisode(
    private val videoId: String,
    private val episodeNum: Int,
)
