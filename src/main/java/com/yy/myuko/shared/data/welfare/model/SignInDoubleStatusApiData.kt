/*
 * Serializable status record; kotlinx.serialization gives any field missing from the input its
 * default, so doubleReward can be null.
 */
package com.yy.myuko.shared.data.welfare.model

import kotlinx.serialization.Serializable

@Serializable
data class SignInDoubleStatusApiData(
    val success: Boolean = false,
    val status: String = "unavailable",
    val dateKey: Int = 0,
    val taskCode: String = "",
    val doubleReward: SignInDoubleRewardApiData? = null,
)
