package com.yy.myuko.shared.domain.benefit

/** 单条权益快照。 */
data class MyBenefit(
    val benefitKey: String,
    val active: Boolean,
    val value: Long?,
    val expireAtMs: Long?,
    val remain: Long?,
    val cardInstances: List<CardInstance>,
)
