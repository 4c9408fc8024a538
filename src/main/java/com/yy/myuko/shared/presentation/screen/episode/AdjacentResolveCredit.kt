package com.yy.myuko.shared.presentation.screen.episode

/** 相邻集 resolve 的入账信息。 */
internal data class AdjacentResolveCredit(
    val skipReason: String?,        // 非 null = 跳过原因
    val openedByEcho: Boolean,      // 是否由 echo 打开
    val memberReason: String?,      // 会员相关原因，可为 null
    val debugAsMember: Boolean,     // 调试模拟会员
    val isGuest: Boolean,           // 游客侧
)
