package com.yy.myuko.shared.data.network.report

import kotlinx.serialization.Serializable

/**
 * [CompressReporter] 落盘的状态：[day] 为正在累计的 UTC 纪元日（-1 表示尚未开始），[stats] 为当日
 * "path|api" → 计数，[seen] 为解压失败的每日去重记录（键 → 记录时刻）。
 */
@Serializable
internal data class CompressReportLog(
    val day: Long = -1L,
    val stats: Map<String, CompressApiStat> = emptyMap(),
    val seen: Map<String, Long> = emptyMap(),
)
