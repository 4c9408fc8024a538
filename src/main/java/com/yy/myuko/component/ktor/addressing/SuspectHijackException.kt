package com.yy.myuko.component.ktor.addressing

import com.yy.myuko.feature.addressing.model.Endpoint
import java.io.IOException

/**
 * 疑似被劫持的判定异常。
 * [statusCode]、[locationHost] 与 [contentType] 用于日志取证。
 */
class SuspectHijackException(
    private val endpoint: Endpoint,
    val statusCode: Int,
    val locationHost: String?,
    val contentType: String?
) : IOException(
    "suspect hijack: target=${endpoint.ip ?: endpoint.host}:${endpoint.port} " +
        "status=$statusCode ct=${contentType ?: "-"} location_host=${locationHost ?: "-"}"
)
