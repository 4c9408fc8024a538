/*
 * Serializable request body holding a scan code, an action and a reason; no field has a default.
 */
package com.yy.myuko.shared.data.pcscan.api

import kotlinx.serialization.Serializable

@Serializable
data class PcUnlockRejectRequest(
    val scanCode: String,
    val action: String,
    val reason: String
)
