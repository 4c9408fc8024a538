/*
 * Maps the home and banner API models into domain models field by field: module lists, each module
 * with its videos, guess-you-like pages and banner lists. String codes are matched to enums
 * ignoring case, with a fallback value. Integer flags become booleans, and cover badges go through
 * toCoverBadgeTag.
 */
package com.yy.myuko.shared.data.home.mapper

import com.yy.myuko.business.base.domain.PageInfo
import com.yy.myuko.shared.data.banner.model.BannerApiData
import com.yy.myuko.shared.data.banner.model.BannerApiItem
import com.yy.myuko.shared.data.home.model.GuessYouLikeInfo
import com.yy.myuko.shared.data.home.model.GuessYouLikeVideoApiItem
import com.yy.myuko.shared.data.home.model.VideoModuleInfo
import com.yy.myuko.shared.data.home.model.VideoModulesApiData
import com.yy.myuko.shared.domain.banner.model.Banner
import com.yy.myuko.shared.domain.banner.model.BannersResult
import com.yy.myuko.shared.domain.home.model.HomeVideo
import com.yy.myuko.shared.domain.home.model.RecommendationResult
import com.yy.myuko.shared.domain.home.model.VideoModule
import com.yy.myuko.shared.domain.home.model.VideoModuleCover
import com.yy.myuko.shared.domain.home.model.VideoModuleDisplayFields
import com.yy.myuko.shared.domain.home.model.VideoModuleLayout
import com.yy.myuko.shared.domain.home.model.VideoModuleSource
import com.yy.myuko.shared.domain.home.model.VideoModulesResult

/**
 * Module order is kept exactly as the server sent it.
 */
fun VideoModulesApiData.toDomain(): VideoModulesResult = VideoModulesResult(list.map { it.toDomain() })

/** k 为 "guess" 是猜你喜欢；cover 为 "horizontal" 是横版；layout 为 "grid" 是宫格；其余取默认。 */
fun VideoModuleInfo.toDomain(): VideoModule = VideoModule(
    id = id,
    name = name,
    source = if (k.equals("guess", ignoreCase = true)) VideoModuleSource.Guess else VideoModuleSource.Manual,
    cover = if (cover.equals("horizontal", ignoreCase = true)) VideoModuleCover.Horizontal else VideoModuleCover.Vertical,
    layout = if (layout.equals("grid", ignoreCase = true)) VideoModuleLayout.Grid else VideoModuleLayout.Scroll,
    displayCount = displayCount,
    displayRows = displayRows,
    returnLimit = returnLimit,
    builtin = builtin,
    displayFields = VideoModuleDisplayFields(displayFields.title, displayFields.episode, displayFields.badge, displayFields.rank),
    boardTabs = boardTabs,
    videos = items.map { it.toDomain() },
)

/**
 * isFinished becomes true only for exactly 1, so 2 or -1 read as not finished. The badge becomes
 * null when it is absent or when both its id and name are blank.
 */
fun GuessYouLikeVideoApiItem.toDomain(): HomeVideo = HomeVideo(
    id = id,
    title = title,
    subTitle = subTitle,
    coverUrl = coverUrl,
    posterUrl = posterUrl,
    totalEpisodes = totalEpisodes,
    currentEpisodes = currentEpisodes,
    isFinished = isFinished == 1,
    updateSchedule = updateSchedule,
    customText = customText,
    playCount = playCount,
    score = score,
    tags = tags,
    badgeTag = coverBadge.toCoverBadgeTag(),
)

/**
 * Only total and pages are copied from the wire object pageinfo into PageInfo.
 */
fun GuessYouLikeInfo.toDomain(): RecommendationResult = RecommendationResult(
    title = title,
    videos = videos.map { it.toDomain() },
    hasMore = hasMore,
    pageInfo = PageInfo(total = pageinfo.total, pages = pageinfo.pages),
)

fun BannerApiData.toDomain(): BannersResult = BannersResult(banners.map { it.toDomain() })

/**
 * The API's slotPosition is renamed to position. Status, startTime and endTime are copied
 * unchanged, and this mapper does no filtering on them.
 */
fun BannerApiItem.toDomain(): Banner = Banner(
    id = id,
    title = title,
    imageUrl = imageUrl,
    linkType = linkType,
    linkId = linkId,
    linkUrl = linkUrl,
    position = slotPosition,
    sortOrder = sortOrder,
    status = status,
    startTime = startTime,
    endTime = endTime,
)
