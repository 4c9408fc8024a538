package com.yy.myuko.feature.riskcollector.dynscript

/** 动态脚本 head 接口响应。 */
data class DynHeadResponse(
    val success: Boolean,
    private val kind: String,
    val globalVersion: Long,
    val head: DynHead?,
    val sig: String,
    private val algo: String,
)
