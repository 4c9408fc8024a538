/*
 * Serializable request body pairing a scan code with an action string; both fields are required.
 */
package com.yy.myuko.shared.data.pcscan.api

import kotlinx.serialization.Serializable

@Serializable
data class PcUnlockClaimRequest(
    val scanCode: String,
    val action: String
)
