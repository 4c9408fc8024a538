package com.yy.myuko.shared.data.crash.exitinfo

import com.yy.myuko.shared.domain.crash.model.NativeFrame

/**
 * tombstone 关键字段的摘要。
 */
data class TombstoneSummary(
    val signal: Int?,
    val code: Int?,
    val faultAddr: Long?,
    val abortMessage: String?,
    val threadName: String?,
    val frames: List<NativeFrame>,
)
