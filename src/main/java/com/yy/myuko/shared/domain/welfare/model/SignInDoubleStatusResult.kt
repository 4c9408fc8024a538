/*
 * Holds a double-reward status plus date key, optional task and amount.
 */
package com.yy.myuko.shared.domain.welfare.model

data class SignInDoubleStatusResult(
    val status: SignInDoubleStatus,
    val dateKey: Int,
    val taskCode: AdTaskCode?,
    val doubleRewardAmount: Long?
)
