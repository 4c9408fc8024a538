package com.yy.myuko.feature.riskcollector.capability

/**
 * 探测请求。
 */
data class ProbeRequest(
    val method: ProbeMethod,
    val host: String,
    val port: Int,
    val path: String,
    val timeoutMs: Int,
)
