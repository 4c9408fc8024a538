/*
 * Records one routed probe attempt: route, node, exchange or failure text, and optional serving
 * details and round-trip time.
 */
package com.yy.myuko.api.heartbeat

import com.yy.myuko.api.heartbeat.probe.ProbeRoute
import com.yy.myuko.api.heartbeat.probe.ProbeServed

data class RoutedAttempt(
    private val route: ProbeRoute, val node: String, val exchange: HeartbeatExchange?,
    val failure: String?,
    val served: ProbeServed? = null,
    val rttMs: Long? = null,
)
