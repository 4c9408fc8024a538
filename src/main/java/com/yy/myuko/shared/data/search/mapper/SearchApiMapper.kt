/*
 * Converts the search endpoint's API models into domain results: the page payload maps each video
 * item plus its paging block, and each item is copied field by field into a domain Video. Only the
 * string id, the cover badge flags and the series data are transformed; every other field passes
 * through unchanged.
 */
package com.yy.myuko.shared.data.search.mapper

import com.yy.myuko.business.base.domain.PageInfo
import com.yy.myuko.shared.data.home.mapper.toCoverBadgeTag
import com.yy.myuko.shared.data.search.model.SearchPageInfoApi
import com.yy.myuko.shared.data.search.model.SearchVideoApiItem
import com.yy.myuko.shared.data.search.model.SearchVideosApiData
import com.yy.myuko.shared.domain.search.model.AllVideosResult
import com.yy.myuko.shared.domain.search.model.Video

fun SearchVideosApiData.toDomain(): AllVideosResult {
    val videos = videos.map { it.toDomain() }
    // Missing pageinfo yields a zero PageInfo.
    val pageInfo = pageinfo?.toDomain() ?: PageInfo(total = 0, pages = 0)
    return AllVideosResult(videos = videos, pageInfo = pageInfo)
}

fun SearchPageInfoApi.toDomain(): PageInfo {
    // pages 缺省时按 total/pageSize 向上取整；无法确定总页数时（pageSize<=0）返回 0。
    val computedPages =
        when {
            pages > 0 -> pages
            // Example: total 45 and pageSize 20 give ceil(2.25) = 3 pages; total 0 with pageSize
            // 20 gives 0 pages.
            pageSize > 0 -> kotlin.math.ceil(total.toDouble() / pageSize.toDouble()).toInt()
            else -> 0
        }
    // total is passed through unchanged, so a positive total can pair with 0 pages when neither
    // pages nor pageSize is positive.
    return PageInfo(total = total, pages = computedPages)
}

/**
 * A non-numeric id maps to 0L instead of failing the whole page. The raw string id is still what
 * parseVideoSeries receives.
 */
fun SearchVideoApiItem.toDomain(): Video =
    Video(
        id = id.toLongOrNull() ?: 0L,
        title = title,
        subTitle = subTitle,
        alias = alias,
        categoryId = categoryId,
        categoryName = categoryName,
        types = types,
        area = area,
        language = language,
        year = year,
        director = director,
        actors = actors,
        description = description,
        coverUrl = coverUrl,
        posterUrl = posterUrl,
        totalEpisodes = totalEpisodes,
        currentEpisodes = currentEpisodes,
        isFinished = isFinished,
        updateSchedule = updateSchedule,
        customText = customText,
        playCount = playCount,
        collectCount = collectCount,
        score = score,
        weight = weight,
        scoreCount = scoreCount,
        status = status,
        vipLevel = vipLevel,
        quality = quality,
        isHot = isHot,
        isRecommend = isRecommend,
        isExclusive = isExclusive,
        sortOrder = sortOrder,
        keywords = keywords,
        tags = tags,
        createdAt = createdAt,
        updatedAt = updatedAt,
        playerCode = playerCode,
        payType = payType,
        isVip = isVip,
        highlightMatch = highlightMatch,
        // 服务端角标旗标 → CoverBadge
        badgeTag = coverBadge.toCoverBadgeTag(),
        series =
            com.yy.myuko.shared.data.video.mapper
                .parseVideoSeries(series, id),
    )
