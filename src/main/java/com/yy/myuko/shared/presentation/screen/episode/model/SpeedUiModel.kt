/*
 * Pairs a display label with a playback rate, and lists the selectable rates.
 */
package com.yy.myuko.shared.presentation.screen.episode.model

data class SpeedUiModel(
    val label: String,
    val value: Float,
)

/** 倍速档位（由慢到快）。 */
val playbackSpeedOptions: List<Float> = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
