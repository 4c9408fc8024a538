package com.yy.myuko.feature.dynamiclayout.condition

/**
 * 条件求值上下文。
 *
 * - [loggedIn]：登录态，未知用 null
 * - [vipKnown]：会员信息是否已知
 * - [vipRank]：会员等级，未知用 null
 * - [platform] / [clientVer]：平台与客户端版本
 */
data class ConditionContext(
    val loggedIn: Boolean? = null,
    val vipKnown: Boolean = false,
    val vipRank: Int? = null,
    val platform: String? = null,
    val clientVer: Long? = null,
)
