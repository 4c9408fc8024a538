package com.yy.myuko.shared.domain.benefit

/** 快照信封：承载数据 + 取回时的单调钟 + 持有者。 */
data class MyBenefitsSnapshot(
    val mine: MyBenefits,
    val receivedAtMonoMs: Long,
    val owner: String? = null,
)
