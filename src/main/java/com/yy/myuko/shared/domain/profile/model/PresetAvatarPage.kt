package com.yy.myuko.shared.domain.profile.model

/** 分页的预设头像列表 */
data class PresetAvatarPage(
    val list: List<PresetAvatar>,
    val pageInfo: PageInfo
)
