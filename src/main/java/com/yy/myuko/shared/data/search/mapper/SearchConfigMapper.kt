/*
 * Maps the search configuration payload into the domain SearchConfig, which holds the default
 * keyword and the hot search block's title and ranked items. A missing hot search block yields an
 * empty title and an empty item list rather than null.
 */
package com.yy.myuko.shared.data.search.mapper

import com.yy.myuko.shared.data.home.mapper.toCoverBadgeTag
import com.yy.myuko.shared.data.search.model.HotSearchItemApi
import com.yy.myuko.shared.data.search.model.SearchConfigApiData
import com.yy.myuko.shared.domain.search.model.HotSearchItem
import com.yy.myuko.shared.domain.search.model.HotSearchVideo
import com.yy.myuko.shared.domain.search.model.SearchConfig
import com.yy.myuko.shared.domain.search.model.TrendType

fun SearchConfigApiData.toDomain(): SearchConfig {
    val keyword = defaultKeyword
    val hotTitle = hotSearchData?.title.orEmpty()
    val hotItems = hotSearchData?.items?.map { it.toDomain() }.orEmpty()
    return SearchConfig(
        defaultKeyword = keyword,
        hotSearchTitle = hotTitle,
        hotSearchItems = hotItems,
    )
}

fun HotSearchItemApi.toDomain(): HotSearchItem {
    val trend =
        TrendType.fromCode(trendType)
    // The embedded video is optional; without it, the item keeps its rank, heat and trend and has
    // a null video. A non-numeric id becomes 0L, and isFinished is true only for the value 1, so 0
    // or any other code reads as not finished.
    val video =
        video?.let {
            HotSearchVideo(
                id = it.id.toLongOrNull() ?: 0L,
                title = it.title,
                coverUrl = it.coverUrl,
                categoryId = it.categoryId,
                totalEpisodes = it.totalEpisodes,
                currentEpisodes = it.currentEpisodes,
                isFinished = it.isFinished == 1,
                updateSchedule = it.updateSchedule,
                customText = it.customText,
                playCount = it.playCount,
                badgeTag = it.coverBadge.toCoverBadgeTag(),
            )
        }

    return HotSearchItem(
        rank = rank,
        heatValue = heatValue,
        trendType = trend,
        video = video,
    )
}
