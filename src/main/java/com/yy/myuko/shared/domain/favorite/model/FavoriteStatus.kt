package com.yy.myuko.shared.domain.favorite.model

/** 收藏状态 */
data class FavoriteStatus(
    val isFavorited: Boolean,
    val favoriteId: String = ""
)
