package com.yy.myuko.shared.presentation.screen.episode

/**
 * Data class equality compares all four fields together.
 */
data class FirstFrameHistory(
    val playerCode: String,
    val episodeName: String,
    val episodeNum: Int,
    val reachedEnd: Boolean,
)
