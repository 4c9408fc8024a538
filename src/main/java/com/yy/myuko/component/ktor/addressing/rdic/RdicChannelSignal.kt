package com.yy.myuko.component.ktor.addressing.rdic

/**
 * 信道信号：反映 L4 本身的状态（可用/不可用及原因），与按 op 记录的 [RdicCallRecord] 区分。
 */
data class RdicChannelSignal(
    val kind: RdicChannelSignalKind,
    val op: String? = null,
    /** L4 不可用原因（kind=L4_UNAVAILABLE 时）；否则 null。 */
    val detail: String? = null,
)
