package com.yy.myuko.shared.domain.membership.model

/**
 * 主题色板，按明暗取用：light / dark。
 */
data class MemberColorPalette(
    val light: MemberColorTokens,
    val dark: MemberColorTokens,
)
