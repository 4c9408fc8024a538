/*
 * Maps a VideoInfoApiItem from the API into the domain models VideoDetail and
 * VideoDetailWithPlayers. Both mappers share the same tag resolution and type-name splitting, and
 * they turn integer flags into booleans by comparing them with 1. The players variant also maps
 * player entries and seasons.
 */
package com.yy.myuko.shared.data.video.mapper

import com.yy.myuko.shared.data.home.mapper.toCoverBadgeTag
import com.yy.myuko.shared.data.video.model.VideoInfoApiItem
import com.yy.myuko.shared.domain.video.model.PlayerEntry
import com.yy.myuko.shared.domain.video.model.VideoDetail
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers
import com.yy.myuko.shared.domain.video.model.VideoStyleTag
import com.yy.myuko.shared.domain.video.model.VideoStyleTagSource

/**
 * Splits on ASCII and full-width commas, slashes and the enumeration comma, then trims and drops
 * blanks. For example, "Action， Drama/ /Comedy" becomes [Action, Drama, Comedy].
 */
private fun parseVideoTags(s: String): List<String> =
    s.split(",", "，", "/", "、").map { it.trim() }.filter { it.isNotBlank() }

private fun parseVideoTypes(s: String): List<String> =
    s.split(",", "，", "/", "、").map { it.trim() }.filter { it.isNotBlank() }

/**
 * Tags from the free-text field come first and are marked CollectedCandidate, followed by tagList
 * names marked Ordinary. distinctBy keeps the first of any case-insensitive duplicate, so tags
 * "Drama" and tagList "drama" yield a single CollectedCandidate "Drama".
 */
private fun resolveVideoTags(item: VideoInfoApiItem): List<VideoStyleTag> =
    (
        parseVideoTags(item.tags).map { name ->
            VideoStyleTag(
                name = name,
                source = VideoStyleTagSource.CollectedCandidate,
                false
            )
        } +
            item.tagList.mapNotNull { tag ->
                tag.name.trim().takeIf(String::isNotBlank)?.let { name ->
                    VideoStyleTag(name = name, source = VideoStyleTagSource.Ordinary, false)
                }
            }
        ).distinctBy { it.name.lowercase() }

internal fun VideoInfoApiItem.toDomain() = VideoDetail(
    id = id,
    title = title,
    subTitle = subTitle,
    coverUrl = coverUrl,
    posterUrl = posterUrl,
    description = description,
    tags = resolveVideoTags(this),
    badgeTag = coverBadge.toCoverBadgeTag(),
    score = score,
    alias = alias,
    totalEpisodes = totalEpisodes,
    currentEpisodes = currentEpisodes,
    isFinished = isFinished == 1,
    categoryId = categoryId,
    categoryName = categoryName,
    typeNames = parseVideoTypes(types),
    area = area,
    language = language,
    year = year,
    director = director,
    actors = actors,
    updateSchedule = updateSchedule,
    playCount = playCount,
    collectCount = collectCount,
    scoreCount = scoreCount,
    quality = quality,
    keywords = keywords,
)

internal fun VideoInfoApiItem.toVideoDetailWithPlayers() = VideoDetailWithPlayers(
    id = id,
    title = title,
    subTitle = subTitle,
    coverUrl = coverUrl,
    posterUrl = posterUrl,
    description = description,
    tags = resolveVideoTags(this),
    badgeTag = coverBadge.toCoverBadgeTag(),
    score = score,
    totalEpisodes = totalEpisodes,
    isHot = isHot == 1,
    isRecommend = isRecommend == 1,
    isExclusive = isExclusive == 1,
    players = player.map {
        // Players keep the API's order, with code, name and preload copied field for field.
        PlayerEntry(code = it.playerCode, name = it.playerName, preload = it.preload)
    },
    alias = alias,
    currentEpisodes = currentEpisodes,
    isFinished = isFinished == 1,
    categoryId = categoryId,
    categoryName = categoryName,
    typeNames = parseVideoTypes(types),
    area = area,
    language = language,
    year = year,
    director = director,
    actors = actors,
    updateSchedule = updateSchedule,
    playCount = playCount,
    collectCount = collectCount,
    scoreCount = scoreCount,
    quality = quality,
    keywords = keywords,
    customText = customText,
    defaultAspectRatio = aspectRatio,
    videoStatus = status,
    autoPlay = autoPlay == 1,
    seasons = parseVideoSeasons(seasons, id),
)
