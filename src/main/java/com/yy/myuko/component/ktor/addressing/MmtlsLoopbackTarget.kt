package com.yy.myuko.component.ktor.addressing

/** mmtls 目标 host 的占位。 */
internal data class MmtlsLoopbackTarget(
    val host: String,
)
