package com.yy.myuko.shared.data.perf

/**
 * 单个线程的累计 CPU tick 计数。
 * 取自 stat 行的 utime + stime，跨次采样做差分。
 */
data class ProcCpuStat(
    val name: String,
    val cpuTicks: Long,
)
