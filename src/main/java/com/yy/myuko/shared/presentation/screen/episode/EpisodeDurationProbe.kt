/*
 * Pairs a possibly unknown duration in milliseconds with whether playback has begun.
 */
package com.yy.myuko.shared.presentation.screen.episode

data class EpisodeDurationProbe(
    val durationMillis: Long?,
    val playbackStarted: Boolean,
)
