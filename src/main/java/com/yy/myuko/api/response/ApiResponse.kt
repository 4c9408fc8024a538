package com.yy.myuko.api.response

import kotlinx.serialization.Serializable

/**
 * 接口响应信封：code 为 0 表示成功，msg 为服务端消息，data 为业务数据（可缺省）。
 */
@Serializable
data class ApiResponse<T>(
    val code: Int = 0,
    val msg: String = "",
    val data: T? = null,
)
