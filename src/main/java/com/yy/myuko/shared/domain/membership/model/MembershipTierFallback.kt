package com.yy.myuko.shared.domain.membership.model

import com.yy.myuko.shared.domain.welfare.model.VipTier
import kotlin.time.Instant

/**
 * 顶层 levelId 为空或目录未命中时，用 vip_list 当前档兜底的结果。
 */
data class MembershipTierFallback(
    val tier: VipTier,
    val expireTime: Instant?,
    val reason: MembershipTierFallbackReason,
    val topLevelId: String?,
)
