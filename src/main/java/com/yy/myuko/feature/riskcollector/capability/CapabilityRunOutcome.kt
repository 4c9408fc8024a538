package com.yy.myuko.feature.riskcollector.capability

/**
 * 一次能力拉取-执行-上报的产物。
 *
 * @param processed 是否取到并处理了远端能力包。
 * @param bundleVersion 能力包版本号；调度方只在 [processed] 且它大于已存版本时才持久化。
 * @param results 本次产出的回执列表。
 * @param gateResolved 本次运行是否已判定完成；为 false 时调度走短间隔重试。默认 true。
 */
data class CapabilityRunOutcome(
    val processed: Boolean,
    val bundleVersion: Long,
    val results: List<CapabilityTaskResult>,
    val gateResolved: Boolean = true,
)
