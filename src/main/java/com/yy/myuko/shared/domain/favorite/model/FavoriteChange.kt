package com.yy.myuko.shared.domain.favorite.model

/** 收藏变更事件 */
data class FavoriteChange(
    val videoId: String,
    val isFavorited: Boolean,
    val favoriteId: String = ""
)
