package com.yy.myuko.shared.data.perf

/**
 * 单次快照的纯数据；无 android 依赖，可单测。
 * [threads] key = tid（同名合并在 top 输出阶段做）。
 * [processTicks] 进程累计 CPU tick；不可知写 null。
 * [gcCount]/[gcTimeMs]/[gcFreedBytes]/[heapUsedBytes]/[heapMaxBytes] 不可知写 null。
 * [batteryTempDeciC] 电池温度（0.1℃），不可知写 null。
 * [foreground] 是否在前台。
 */
data class PerfSnapshot(
    val uptimeMs: Long,
    val processTicks: Long?,
    val threads: Map<Int, ProcCpuStat>,
    val gcCount: Long?,
    val gcTimeMs: Long?,
    val gcFreedBytes: Long?,
    val heapUsedBytes: Long?,
    val heapMaxBytes: Long?,
    val batteryTempDeciC: Int?,
    val foreground: Boolean,
)
