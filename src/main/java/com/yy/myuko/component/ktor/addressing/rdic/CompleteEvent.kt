package com.yy.myuko.component.ktor.addressing.rdic

/** 完整响应事件。 */
internal data class CompleteEvent(
    override val token: String,
    val status: Int,
    val body: String,
    val served: RdicServed?,
    val retryAfterMs: Long?,
    val bodyBytes: Long,
) : ResponseEvent
