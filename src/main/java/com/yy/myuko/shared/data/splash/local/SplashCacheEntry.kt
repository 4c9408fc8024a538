/*
 * Holds one cached splash screen's image, display duration, skip flag, style and show window,
 * stored as JSON.
 */
package com.yy.myuko.shared.data.splash.local

import kotlinx.serialization.Serializable

@Serializable
data class SplashCacheEntry(
    val imageUrl: String,
    val durationSeconds: Int,
    val skipEnabled: Boolean,
    val showStyle: Int,
    val showStartTime: String,
    val showEndTime: String
)
