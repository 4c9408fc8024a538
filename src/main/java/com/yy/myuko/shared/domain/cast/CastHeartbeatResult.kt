/*
 * Outcome of one heartbeat: acceptance and reason, credited and accumulated play seconds, next
 * heartbeat interval, server timestamp.
 */
package com.yy.myuko.shared.domain.cast

data class CastHeartbeatResult(
    val accepted: Boolean,
    val reason: String,
    val creditedSeconds: Long,
    val sessionRealPlaySeconds: Long,
    val todayRealPlaySeconds: Long,
    val nextHeartbeatSeconds: Long,
    val serverTsMs: Long,
)
