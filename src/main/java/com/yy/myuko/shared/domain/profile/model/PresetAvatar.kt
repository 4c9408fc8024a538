package com.yy.myuko.shared.domain.profile.model

/**
 * 预设头像项（Domain 层）。
 */
data class PresetAvatar(
    val id: String,
    val url: String,
    val name: String
)
