package com.yy.myuko.shared.data.splash.model

import kotlinx.serialization.Serializable

/**
 * 开屏接口请求参数。
 */
@Serializable
data class SplashApiRequest(
    private val platform: String? = null,
    private val userType: String? = null,
)
