package com.yy.myuko.feature.riskcollector.capability

/**
 * 插件回传结果。
 */
data class CapabilityTaskResult(
    val taskId: String,
    val pluginId: String,
    val status: CapabilityTaskStatus,
    val startedAtMs: Long,
    val finishedAtMs: Long,
    val fields: Map<String, String> = emptyMap(),
    val error: String? = null,
    val sig: String? = null,
)
