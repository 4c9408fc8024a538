package com.yy.myuko.shared.data.subscription.model

import kotlinx.serialization.Serializable

/**
 * 获取我的订阅列表请求参数
 */
@Serializable
data class MySubscriptionsRequest(
    val page: Int = 1,
    val pageSize: Int = 20,
)
