package com.yy.myuko.shared.domain.ad

/**
 * Outcome of a reward claim.
 * [status] is the raw status string.
 * [adToken] is the optional ad token.
 */
data class ClaimResult(
    val status: String,
    val amount: Long,
    val rewardType: String,
    val adToken: String?,
    val message: String,
) {
    /**
     * Empty companion so extensions can be declared on ClaimResult.Companion.
     */
    companion object
}
