/*
 * Playback progress in milliseconds, plus a resume target, tagged with a non-null episode,
 * generation and watch session.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.skip

data class SkipPlaybackProgress(
    val episodeTag: String,
    val positionMillis: Long,
    val durationMillis: Long,
    val playbackGeneration: Long,
    val watchSession: Long,
    val resumeTargetMillis: Long,
)
