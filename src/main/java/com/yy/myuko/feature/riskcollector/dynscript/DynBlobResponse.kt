package com.yy.myuko.feature.riskcollector.dynscript

/** 动态脚本 blob 接口响应：[found] 为 false 时其余字段无意义。 */
data class DynBlobResponse(
    val success: Boolean,
    val found: Boolean,
    val kind: String,
    val scriptId: String,
    val contentVersion: Long,
    val content: String,
    val contentSha256: String,
    val sig: String,
    val algo: String,
    val notAfter: Long,
)
