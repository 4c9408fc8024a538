package com.yy.myuko.shared.data.subscription.model

import kotlinx.serialization.Serializable

/**
 * 获取我的订阅列表响应数据
 */
@Serializable
data class MySubscriptionsResponseData(
    val list: List<SubscriptionVideoApiItem>? = null,
    val pageInfo: SubscriptionPageInfo? = null,
)
