/*
 * Describes one splash item: media URLs, display seconds (five by default), whether skipping is
 * allowed, a style code and a validity window.
 */
package com.yy.myuko.shared.domain.splash.model

data class SplashDataContent(
    val imageUrl: String = "",
    val videoUrl: String = "",
    val durationSeconds: Int = 5,
    val skipEnabled: Boolean = true,
    val showStyle: Int = 1,
    /** 有效期开始时间 */
    val showStartTime: String = "",
    /** 有效期结束时间 */
    val showEndTime: String = "",
)
