package com.yy.myuko.component.ktor.addressing

/** mmtls 目标 host 的占位。 */
internal data class MmtlsLoopbackTarget(
    val host: String,
)

/** True for a loopback host: localhost, 127.0.0.0/8 or ::1. */
internal fun isLoopbackTarget(host: String): Boolean {
    val h = host.trim().removePrefix("[").removeSuffix("]").lowercase()
    return h == "localhost" || h == "::1" || h == "0:0:0:0:0:0:0:1" || h.startsWith("127.")
}
