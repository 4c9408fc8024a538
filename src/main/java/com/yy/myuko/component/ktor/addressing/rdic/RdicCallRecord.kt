package com.yy.myuko.component.ktor.addressing.rdic

/** 调用记录（所有用户调用，含失败）。 */
data class RdicCallRecord(
    val op: String,
    val outcome: String,
    val status: Int?,
    val elapsedMs: Long,
    val detail: String? = null,
    val sentToCore: Boolean = true,
)
