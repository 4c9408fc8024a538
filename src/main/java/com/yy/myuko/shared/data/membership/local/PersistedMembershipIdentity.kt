package com.yy.myuko.shared.data.membership.local

import com.yy.myuko.shared.data.welfare.model.VipTierApiItem
import kotlinx.serialization.Serializable

/** 落盘的会员身份：服务端原始的会员位、等级、到期与分档，及其所属用户。 */
@Serializable
data class PersistedMembershipIdentity(
    val isVip: Boolean = false,
    val levelId: String? = null,
    val expireTimeEpochMs: Long? = null,
    val tiers: List<VipTierApiItem> = emptyList(),
    val ownerUserId: String? = null,
)
