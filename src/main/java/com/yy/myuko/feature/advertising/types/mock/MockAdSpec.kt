package com.yy.myuko.feature.advertising.types.mock

import com.yy.myuko.feature.advertising.AdFillMockType

/** Platform-neutral description of one mock ad impression. */
data class MockAdSpec(
    val type: AdFillMockType,
    val placementId: String,
    val countdownSeconds: Int,
    val rewardSeconds: Int,
    val portraitCreative: Boolean = false
)
