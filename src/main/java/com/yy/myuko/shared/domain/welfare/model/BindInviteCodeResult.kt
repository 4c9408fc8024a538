package com.yy.myuko.shared.domain.welfare.model

/**
 * Bind invite code result.
 */
data class BindInviteCodeResult(
    val success: Boolean,
    val message: String,
)
