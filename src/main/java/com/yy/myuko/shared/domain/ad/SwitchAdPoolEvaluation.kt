package com.yy.myuko.shared.domain.ad

/** 一次评估结果：要么去申请一条新 token，要么带着原因跳过、等 [nextCheckInMs] 后再评估。 */
public data class SwitchAdPoolEvaluation(
    /** 非空 = 本轮要申请的广告位；null = 本轮不申请。 */
    val placementId: String?,
    /** 本轮丢弃预备 token 的原因（无 = 没丢）。 */
    val dropReason: String?,
    /** 本轮触发刷新的原因。 */
    val refreshReason: String?,
    /** 本轮跳过的原因（无 = 未跳过）。 */
    val skipReason: String?,
    /** 建议多久后再评估一次。 */
    val nextCheckInMs: Long,
)
