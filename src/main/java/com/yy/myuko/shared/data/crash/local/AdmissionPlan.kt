package com.yy.myuko.shared.data.crash.local

/** 容量驱逐计划。 */
data class AdmissionPlan(
    /** 需驱逐的条目 id。 */
    val evict: List<String>,
    val accept: Boolean,
)
