package com.yy.myuko.shared.data.home.local

import kotlinx.serialization.Serializable

/** 首页分类 tab 列表的首屏快照。 */
@Serializable
data class HomeTabsSnapshot(
    val tabs: List<HomeTabEntry> = emptyList(),
)
