package com.yy.myuko.shared.data.favorite.model

import kotlinx.serialization.Serializable

/** 收藏列表一页的响应。 */
@Serializable
data class FavoriteListApiData(
    val success: Boolean = true,
    val favorites: List<FavoriteItemApiData> = emptyList(),
    val pageinfo: FavoritePageInfoApi = FavoritePageInfoApi(),
)
