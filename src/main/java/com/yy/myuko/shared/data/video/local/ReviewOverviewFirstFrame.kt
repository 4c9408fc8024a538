package com.yy.myuko.shared.data.video.local

import kotlinx.serialization.Serializable

/** The review figures a detail page shows on its first frame, kept per video with its other first-frame facts. */
@Serializable
data class ReviewOverviewFirstFrame(
    val score: Double? = null,
    val ratingCount: Int = 0,
    val reviewCount: Int = 0,
    val hasRated: Boolean = false,
    val rewardGranted: Boolean? = null,
)
