package com.yy.myuko.shared.data.crash.exitinfo

/**
 * Environment fields shared by exit reports.
 */
data class ExitReportBase(
    val appVersion: String,
    val osVersion: String,
    val deviceModel: String,
    val hotplugVersion: String?,
    val abi: String?,
    val is64Bit: Boolean?,
    val pageSize: Long?,
    val baseVersionName: String?,
    val baseVersionCode: Long?,
)
