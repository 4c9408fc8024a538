package com.yy.myuko.shared.data.crash.exitinfo

import java.io.InputStream

/**
 * Equality compares openTrace by reference, so records with distinct lambdas are never equal.
 */
data class ExitRecord(
    val pid: Int,
    val processName: String?,
    val reason: Int,
    val status: Int,
    val description: String?,
    val timestamp: Long,
    val importance: Int,
    val pss: Long,
    val rss: Long,
    /**
     * Opens the raw trace lazily; returns null when no trace is available.
     */
    val openTrace: () -> InputStream? = { null },
    /**
     * Already-parsed in-process native crash matched to this exit, if any.
     */
    val inProcessNative: TombstoneSummary? = null,
)
/** 上次及更早几次进程退出的记录来源（新的在前）。 */
interface ExitInfoSource {
    fun recentExits(): List<ExitRecord>
}
