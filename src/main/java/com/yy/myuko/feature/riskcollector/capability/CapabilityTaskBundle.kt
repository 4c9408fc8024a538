package com.yy.myuko.feature.riskcollector.capability

/**
 * 一次下发的能力任务包。
 */
data class CapabilityTaskBundle(
    val appId: Long,
    val bundleVersion: Long,
    /** 签发时间戳。 */
    val issuedAt: Long,
    val tasks: List<CapabilityTask>,
)
