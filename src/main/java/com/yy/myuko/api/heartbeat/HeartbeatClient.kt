/*
 * Sorts a failed heartbeat's response body into one of four fixed cause labels using substring
 * checks.
 */
package com.yy.myuko.api.heartbeat

/**
 * 把心跳失败响应正文映射为 metric 的 cause 维度，收敛到有限的几类值：
 * - `net_state_lag`：正文报无网，但 [lagAllowed] 为 true 且发心跳时认知有网（[netState] == true）。
 * - `net_down`：正文报无网的其余情况。
 * - `tunnel_unreachable`：正文含 `downgrade=tunnel-unreachable`。
 * - `http`：其他。
 *
 * @param body HTTP 失败响应正文。
 * @param lagAllowed 本次心跳的 `lagAllowed` 值。
 * @param netState 发心跳时认知是否有网；null = 未知。
 */
fun heartbeatFailCause(body: String, lagAllowed: Boolean = true, netState: Boolean? = null): String =
    when {
        // This check runs first, so a body carrying both markers gets a network label; netState
        // null or false gives net_down.
        body.contains("system reports no network") ->
            // 仅「lagAllowed 且认知有网」时标 net_state_lag，否则归为 net_down。
            if (lagAllowed && netState == true) "net_state_lag" else "net_down"
        body.contains("downgrade=tunnel-unreachable") -> "tunnel_unreachable"
        else -> "http"
    }

/** 发送一次心跳：[post] 返回服务端响应，非 2xx 时抛 [HeartbeatHttpStatusException]。 */
interface HeartbeatClient {
    suspend fun post(): HeartbeatResponse
}
