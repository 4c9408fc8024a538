/*
 * Carries a stall cause, optional sub-tag and evidence, and formats them as one capped string.
 */
package com.yy.myuko.shared.domain.playback.usecase

/** 卡顿裁定结论；extraValue 输出不超过 80 字符。 */
data class StallVerdict(
    val cause: StallCause,
    val sub: String?,
    val evidence: String,
    internal val fromKey: Boolean = false,
) {
    /** 输出 extra value（顺序：原因 → v → sub? → 证据；≤80 字符）。 */
    fun extraValue(): String {
        val subPart = sub?.let { "sub=$it" }
        val eviPart = evidence.takeIf { it.isNotEmpty() }
        val body = listOfNotNull(subPart, eviPart).joinToString(",")
        // An empty body leaves wire;v=5; and trimEnd strips that final semicolon.
        return "${cause.wire};v=5;$body".trimEnd(';').take(80)
    }
}
