package com.yy.myuko.shared.data.splash.model

import kotlinx.serialization.Serializable

/** 一条开屏内容：图片 / 视频素材与展示规则；缺省键取默认值。 */
@Serializable
data class SplashItem(
    val image: SplashItemMedium? = null,
    val video: SplashItemMedium? = null,
    val durationSeconds: Int = 5,
    val skipEnabled: Boolean = true,
    val showStyle: Int = 1,
    val showStartTime: String = "",
    val showEndTime: String = "",
)
