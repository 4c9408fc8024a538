package com.yy.myuko.feature.riskcollector.capability

/**
 * 提供给插件的上下文。时间与随机源都以函数注入，单测里可冻结、可复现。
 *
 * @param appId 业务标识。
 * @param deviceId 终端标识。
 * @param nowMs 取当前毫秒时间戳。
 * @param nonce 取一次性随机串。
 */
data class CapabilityContext(
    val appId: Long,
    val deviceId: String,
    val nowMs: () -> Long,
    val nonce: () -> String,
)
