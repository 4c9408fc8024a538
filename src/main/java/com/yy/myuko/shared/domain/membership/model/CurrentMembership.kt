/*
 * Represents a user's membership as none, active or expired. Both non-empty states carry a level
 * and a VipTier list.
 */
package com.yy.myuko.shared.domain.membership.model

import com.yy.myuko.shared.domain.welfare.model.VipTier
import kotlin.time.Instant

/**
 * Because the interface is sealed, a when over these three cases needs no else branch.
 */
sealed interface CurrentMembership {
    /** 无会员状态。 */
    data object None : CurrentMembership

    /** 有效会员；expireTime 可为 null。 */
    data class Active(
        val level: MembershipLevel,
        val expireTime: Instant?,
        val tiers: List<VipTier>,
    ) : CurrentMembership

    /** 已过期会员。 */
    data class Expired(
        val level: MembershipLevel,
        val expireTime: Instant,
        val tiers: List<VipTier> = emptyList(),
    ) : CurrentMembership
}
