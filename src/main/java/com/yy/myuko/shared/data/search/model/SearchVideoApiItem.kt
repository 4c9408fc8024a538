/*
 * Serializable reply models for the video search or category listing and for the search
 * configuration with its hot-search list. SearchVideosApiData wraps the matching videos and
 * optional paging info. SearchConfigApiData holds the default keyword and a hot-search block,
 * whose items each carry a rank, a heat value and an optional embedded video. Every property has a
 * default, so a key missing from the JSON decodes to an empty string, zero, null or empty list.
 * Flags such as isFinished or isHot stay as Ints, and series stays raw JSON.
 */
package com.yy.myuko.shared.data.search.model

import com.yy.myuko.shared.data.home.model.CoverBadgeApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** 搜索 / 分类列表中的一部视频；除 id、title 外都可缺省。 */
@Serializable
data class SearchVideoApiItem(
    val id: String = "",
    val title: String = "",
    val subTitle: String? = null,
    val alias: String? = null,
    val categoryId: String? = null,
    val categoryName: String? = null,
    val types: String? = null,
    val area: String? = null,
    val language: String? = null,
    val year: Int? = null,
    val director: String? = null,
    val actors: String? = null,
    val description: String? = null,
    val coverUrl: String? = null,
    val posterUrl: String? = null,
    val totalEpisodes: Int? = null,
    val currentEpisodes: Int? = null,
    val isFinished: Int? = null,
    val updateSchedule: String? = null,
    val customText: String? = null,
    val playCount: Long? = null,
    val collectCount: Long? = null,
    val score: Double? = null,
    val weight: Int? = null,
    val scoreCount: Long? = null,
    val status: Int? = null,
    val vipLevel: Int? = null,
    val quality: String? = null,
    val isHot: Int? = null,
    val isRecommend: Int? = null,
    val isExclusive: Int? = null,
    val sortOrder: Int? = null,
    val keywords: String? = null,
    val tags: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val playerCode: String? = null,
    val payType: Int? = null,
    val isVip: Int? = null,
    val highlightMatch: String? = null,
    val coverBadge: CoverBadgeApi? = null,
    val series: JsonElement? = null,
)

/** 分页信息；pages 缺省时由 total / pageSize 推出。 */
@Serializable
data class SearchPageInfoApi(
    val total: Int = 0,
    val pages: Int = 0,
    val pageSize: Int = 0,
)

/**
 * One page of results, with the videos in server order. A body with neither key decodes to an
 * empty list and null paging.
 */
@Serializable
data class SearchVideosApiData(
    val videos: List<SearchVideoApiItem> = emptyList(),
    val pageinfo: SearchPageInfoApi? = null,
)

/** 热搜嵌入的视频。 */
@Serializable
data class HotSearchVideoApi(
    val id: String = "",
    val title: String = "",
    val coverUrl: String = "",
    val categoryId: String = "",
    val totalEpisodes: Int = 0,
    val currentEpisodes: Int = 0,
    val isFinished: Int = 0,
    val updateSchedule: String = "",
    val customText: String = "",
    val playCount: Long = 0,
    val coverBadge: CoverBadgeApi? = null,
)

/**
 * The rank, heat value and trend type are kept as sent. The video is null when the key is absent.
 */
@Serializable
data class HotSearchItemApi(
    val rank: Int = 0,
    val heatValue: Long = 0,
    val trendType: Int = 0,
    val video: HotSearchVideoApi? = null,
)

/**
 * Both fields stay null when the server omits them, so a null items list and an empty one are
 * different values here.
 */
@Serializable
data class HotSearchDataApi(
    val title: String? = null,
    val items: List<HotSearchItemApi>? = null,
)

/** 搜索配置：默认关键词与热搜。 */
@Serializable
data class SearchConfigApiData(
    val defaultKeyword: String = "",
    val hotSearchData: HotSearchDataApi? = null,
)
