/*
 * Serializable request body holding a scan code, an action, a reward nonce and a task code; all
 * four fields are required.
 */
package com.yy.myuko.shared.data.pcscan.api

import kotlinx.serialization.Serializable

@Serializable
data class PcUnlockRewardRequest(
    val scanCode: String,
    val action: String,
    val rewardNonce: String,
    val taskCode: String
)
