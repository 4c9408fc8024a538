package com.yy.myuko.shared.domain.benefit

/** 整页权益快照：服务端时间 + 按 benefitKey 索引的权益。 */
data class MyBenefits(
    val serverTimeMs: Long,
    val items: Map<String, MyBenefit>,
)
