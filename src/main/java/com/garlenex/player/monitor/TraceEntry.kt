package com.garlenex.player.monitor

/**
 * 单条事件记录 —— 时间戳 + 事件名 + 详情.
 */
data class TraceEntry(
    val timestamp: Long = System.currentTimeMillis(),
    val event: String,
    val detail: String = "",
)
