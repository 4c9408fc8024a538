package com.yy.myuko.api.secure.bootstrap

/**
 * 一次 bootstrap 结果移交给休眠中 core 的结局：[outcome] 为结局（如 handed_off / skipped / failed），
 * [reason] 为原因，[fields] 为附带字段。
 */
data class BootstrapHandoffReport(
    val outcome: String,
    val reason: String,
    val fields: Map<String, String> = emptyMap(),
)

/** 接收 [BootstrapHandoffReport] 的出口。 */
fun interface BootstrapHandoffSink {
    fun report(report: BootstrapHandoffReport)
}
