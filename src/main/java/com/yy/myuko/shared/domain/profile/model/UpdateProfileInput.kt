package com.yy.myuko.shared.domain.profile.model

/**
 * 更新个人资料的入参（Domain 层）。
 */
data class UpdateProfileInput(
    val name: String? = null,
    val avatarId: String? = null,
    val avatar: String? = null,
    val sex: Int? = null,
    val birthday: String? = null,
    val avatarDisplayUrl: String? = null
)
