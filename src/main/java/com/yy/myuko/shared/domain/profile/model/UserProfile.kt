package com.yy.myuko.shared.domain.profile.model

import com.yy.myuko.shared.domain.user.model.UserTitle

/**
 * 跨平台通用的用户个人资料（Domain 层）。
 */
data class UserProfile(
    val id: String,
    val name: String,
    val email: String,
    val phone: String,
    val avatar: String,
    val showBindEmailBtn: Boolean,
    val status: Int,
    val sex: Int = 0,
    val birthday: String = "",
    val titles: List<UserTitle> = emptyList()
)
