package com.yy.myuko.shared.domain.ad

/**
 * exemptReason compares these three fields with a stored memo's fields.
 */
public data class AdSlotVipExemptionKey(
    val levelId: String,
    val catalogConfigVersion: Long,
    val accountId: String?,
)
