package com.yy.myuko.component.ktor.addressing.rdic

/** 断路器 OPEN 时快速失败；retryAfterMs 为建议的重试等待。 */
class RdicCircuitOpenException(
    private val key: String,
    private val op: String,
    private val retryAfterMs: Long,
) : RdicTransportException("rdic circuit open key=$key op=$op retry_after_ms=$retryAfterMs", false)
