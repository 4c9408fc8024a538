package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.domain.membership.model.MembershipLevel

/**
 * Progress toward [targetLevel]: its cost, the coins still needed and the filled fraction.
 */
data class CoinProgress(
    val targetLevel: MembershipLevel,
    val targetCost: Int,
    val coinsNeeded: Long,
    val fraction: Float,
)
