/*
 * Result of confirming a prepared reward, carrying the nonce, placement, task code and fallback
 * flag.
 */
package com.yy.myuko.shared.domain.ad

data class PreparedRewardConfirmation(
    val confirmed: Boolean,
    val reason: String,
    val message: String,
    val nonce: String,
    val placementId: String,
    val taskCode: String,
    val fallback: Boolean,
)
