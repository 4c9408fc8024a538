package com.yy.myuko.shared.data.banner.model

import kotlinx.serialization.Serializable

/** 某分类的轮播图列表。 */
@Serializable
data class BannerApiData(
    val banners: List<BannerApiItem> = emptyList(),
)

/** 一张轮播图：图片、跳转（类型 / 目标 id / 链接）、位置与生效时段；字段与 [BannerCacheEntity] 对应。 */
@Serializable
data class BannerApiItem(
    val id: String = "",
    val title: String = "",
    val imageUrl: String = "",
    val linkType: Int = 0,
    val linkId: String = "",
    val linkUrl: String = "",
    val slotPosition: String = "",
    val sortOrder: Int = 0,
    val status: Int = 0,
    val startTime: Long = 0,
    val endTime: Long = 0,
)
