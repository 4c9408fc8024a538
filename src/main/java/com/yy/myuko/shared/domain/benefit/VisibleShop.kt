package com.yy.myuko.shared.domain.benefit

/** 商店视图模型：可见一级 tab、看板卡组与默认落点。 */
data class VisibleShop(
    val tops: List<ShopNode>,
    val cardGroups: List<VisibleCardGroup>,
    val defaultTopId: String?,
)
