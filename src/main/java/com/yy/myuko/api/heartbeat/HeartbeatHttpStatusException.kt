package com.yy.myuko.api.heartbeat

/**
 * 心跳收到非 2xx 响应：[status] 为 HTTP 状态码，[failCause] 为 [heartbeatFailCause] 归出的原因类别。
 */
class HeartbeatHttpStatusException(
    val status: Int,
    val failCause: String,
) : RuntimeException("heartbeat HTTP $status cause=$failCause")
