package com.yy.myuko.shared.domain.report

/**
 * 远端黑名单原始项。
 */
data class RemoteBlockedAuthor(
    val userId: String,
    val nickname: String,
    val avatar: String,
    val blockedAtSec: Long,
)
