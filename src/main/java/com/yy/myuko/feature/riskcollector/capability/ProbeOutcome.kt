package com.yy.myuko.feature.riskcollector.capability

/**
 * 探测结果。
 */
data class ProbeOutcome(
    val ok: Boolean,
    val latencyMs: Long,
    /** 解析到的地址。 */
    val resolvedIps: List<String> = emptyList(),
    /** http 状态码（无则 0）。 */
    val statusCode: Int = 0,
    /** 失败摘要（默认为 null）。 */
    val error: String? = null,
)
