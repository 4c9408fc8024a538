/*
 * Bundles a batch's id, epoch-second expiry, concurrency limit, remaining quota and per-episode
 * eligibility.
 */
package com.yy.myuko.shared.domain.download.model

data class BatchOrder(
    val batchId: String,
    val expireAtEpochSeconds: Long,
    val concurrencyLimit: Int,
    val quotaRemain: BatchQuotaRemain,
    val episodes: List<BatchEpisodeEligibility>,
)
