package com.yy.myuko.feature.riskcollector.capability

/**
 * 服务端下发的单条能力任务。
 * [pluginId] 指定执行的插件，[minPluginVersion] 为所需的最低插件版本，
 * [notAfter] 为过期时间戳，[params] 为任务参数。
 */
data class CapabilityTask(
    val taskId: String,
    val pluginId: String,
    val minPluginVersion: Int,
    val issuedAt: Long,
    val notAfter: Long,
    val params: Map<String, String>,
)
