package com.yy.myuko.shared.domain.home.model

/**
 * 首页视频角标领域模型
 * 无角标时 HomeVideo.badgeTag 为 null。
 */
data class HomeVideoTag(
    val id: String,
    val name: String,
    val levelId: String
)
