package com.yy.myuko.api.heartbeat

/**
 * 心跳请求的鉴权来源：返回完整的 Authorization 头值（如 "Bearer xxx"），未登录时为 null。
 */
interface HeartbeatAuthTokenProvider {
    suspend fun bearer(): String?
}
