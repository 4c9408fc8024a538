package com.yy.myuko.shared.domain.favorite.model

import com.yy.myuko.business.base.domain.PageInfo

/** 收藏列表分页结果 */
data class FavoriteListResult(
    val items: List<FavoriteItem>,
    val pageInfo: PageInfo
)
