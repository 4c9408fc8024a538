package com.yy.myuko.shared.data.splash.model

import kotlinx.serialization.Serializable

/**
 * 开屏项中的媒体信息。
 */
@Serializable
data class SplashItemMedium(
    private val id: String = "",
    val url: String = "",
)
