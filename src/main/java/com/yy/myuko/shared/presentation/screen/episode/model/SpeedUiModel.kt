package com.yy.myuko.shared.presentation.screen.episode.model

/**
 * The label is stored separately from the value, so nothing here keeps the two matching.
 */
data class SpeedUiModel(
    val label: String,
    val value: Float,
)
