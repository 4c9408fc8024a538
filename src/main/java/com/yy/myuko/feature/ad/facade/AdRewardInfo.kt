/*
 * Reports whether a reward was granted; only isRewarded is required, and the identifiers and extra
 * values are optional.
 */
package com.yy.myuko.feature.ad.facade

public data class AdRewardInfo(
    val isRewarded: Boolean,
    val userId: String? = null,
    val transactionId: String? = null,
    val thirdPartyTransactionId: String? = null,
    val extra: Map<String, AdValue> = emptyMap(),
)
