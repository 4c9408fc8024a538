package com.yy.myuko.api.response

/**
 * 响应包装器
 *
 * @param T 响应体数据类型
 * @property msg 服务器返回的消息
 * @property data 响应体数据
 */
data class ApiPayload<out T : Any>(val msg: String, val data: T)
