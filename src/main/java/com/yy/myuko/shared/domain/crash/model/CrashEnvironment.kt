package com.yy.myuko.shared.domain.crash.model

/**
 * 本次进程/App 的环境事实；内存/前后台是采样快照。字段均可空，默认 null。
 */
data class CrashEnvironment(
    val processName: String? = null,
    val pid: Int? = null,
    val processUptimeMs: Long? = null,
    val abi: String? = null,
    val is64Bit: Boolean? = null,
    val pageSize: Long? = null,
    val baseVersionCode: Long? = null,
    val patchLoadedVersion: String? = null,
    val foreground: Boolean? = null,
    val availMemKb: Long? = null,
    val totalMemKb: Long? = null,
)
