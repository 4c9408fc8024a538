/*
 * Holds a private nullable session id and a sequence number; equality compares both.
 */
package com.yy.myuko.shared.domain.ad.usecase

internal data class WarmGateToken(
    private val sessionId: String?,
    val seq: Long,
)
