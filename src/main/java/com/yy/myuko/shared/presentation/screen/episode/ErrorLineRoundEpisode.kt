package com.yy.myuko.shared.presentation.screen.episode

/**
 * Both fields must match for a failure round to carry over.
 */
internal data class ErrorLineRoundEpisode(
    private val videoId: String,
    private val episodeNum: Int,
)
