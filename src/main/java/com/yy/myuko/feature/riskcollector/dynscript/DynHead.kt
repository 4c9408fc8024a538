package com.yy.myuko.feature.riskcollector.dynscript

/** 动态脚本令牌 head。 */
data class DynHead(
    val kind: String,
    val appId: Long,
    val globalVersion: Long,
    val issuedAt: Long,
    val entries: List<DynEntry>,
)
