package com.yy.myuko.shared.domain.ad

/**
 * Written by onServerAnswer on a vipAdFree denial; recordedAtEpochMs drives its expiry.
 */
public data class AdSlotVipExemptionMemo(
    val levelId: String,
    val catalogConfigVersion: Long,
    val recordedAtEpochMs: Long,
    val accountId: String?,
)
