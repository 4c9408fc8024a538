package com.yy.myuko.shared.data.splash.model

import kotlinx.serialization.Serializable

/**
 * 开屏接口响应数据。
 */
@Serializable
data class SplashApiData(
    private val success: Boolean,
    private val message: String,
    val splashList: List<SplashItem> = emptyList(),
)
