package com.yy.myuko.shared.data.phoneconfirm.api

/**
 * 响应者（phone）回写的答复载荷：
 *  - [requestId]：所答复的请求 id；
 *  - [accept]：是否同意；
 *  - [choice]、[rewardNonce]、[taskCode]：可选字段，默认 null。
 */
data class PhoneConfirmAnswer(
    val requestId: String,
    val accept: Boolean,
    val choice: Int? = null,
    val rewardNonce: String? = null,
    val taskCode: String? = null,
)
