package com.yy.myuko.core.bundle

/** 黑名单条目：被拒包的 sha256、包版本与原因。 */
data class BlacklistEntry(
    val sha256: String,
    val bundleVersion: Int,
    val reason: String,
)
