/*
 * Serializable reward-session confirmation result; every field has a default, so missing JSON keys
 * decode as false or empty strings.
 */
package com.yy.myuko.shared.data.ad.api

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmRewardSessionResponse(
    val confirmed: Boolean = false,
    val reason: String = "",
    val message: String = "",
    val nonce: String = "",
    val placementId: String = "",
    val taskCode: String = "",
    val fallback: Boolean = false,
)
