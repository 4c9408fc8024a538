/*
 * Turns a calendar video result into UI models: channel lists and per-day groups of films.
 * toUiChannelOrder and toUiModelGroups apply the same channel cleaning, so they agree on which
 * channels exist and in what order. That cleaning drops blank ids or names, drops the id "all" in
 * any case, and keeps the first of any duplicate ids. toUiChannels needs groups already built by
 * toUiModelGroups.
 */
package com.yy.myuko.shared.presentation.screen.calendar.mapper

import com.yy.myuko.core.ui.foundation.widgets.displayServerText
import com.yy.myuko.shared.domain.calendar.model.CalendarVideoDataResult
import com.yy.myuko.shared.presentation.screen.calendar.CalendarChannelUiModel
import com.yy.myuko.shared.presentation.screen.calendar.CalendarScheduleGroupUiModel
import com.yy.myuko.shared.presentation.screen.calendar.FilmUiModel

/**
 * Server order is kept, and null channels give an empty list. For example, ids [a, ALL, a, b]
 * become [a, b].
 */
internal fun CalendarVideoDataResult.toUiChannelOrder(): List<CalendarChannelUiModel> =
    channels
        .orEmpty()
        .asSequence()
        .filter { it.channelId.isNotBlank() && it.name.isNotBlank() }
        .filterNot { it.channelId.equals("all", ignoreCase = true) }
        .distinctBy { it.channelId }
        .map { channel -> CalendarChannelUiModel(id = channel.channelId, name = channel.name) }
        .toList()

/**
 * Returns only the channels that have at least one film in the given groups, in toUiChannelOrder's
 * order. Empty groups give an empty list.
 */
internal fun CalendarVideoDataResult.toUiChannels(filmGroups: List<CalendarScheduleGroupUiModel>): List<CalendarChannelUiModel> {
    val channelIdsInFilms =
        filmGroups
            .asSequence()
            .flatMap { group -> group.films.asSequence() }
            .map { film -> film.channelId }
            .filter { it.isNotBlank() }
            .toSet()

    return toUiChannelOrder()
        .asSequence()
        .filter { it.id in channelIdsInFilms }
        .toList()
}

internal fun CalendarVideoDataResult.toUiModelGroups(
    favoriteIds: Map<String, String>,
    favoriteStateOverrides: Map<String, Boolean>,
    subscriptionStateOverrides: Map<String, Boolean>,
    isAuthenticated: Boolean,
): List<CalendarScheduleGroupUiModel> {
    // The index counts positions after filtering. With channels [all, x, y], x gets 0 and y gets
    // 1, and this index becomes channelColorIndex.
    val normalizedChannels =
        channels
            .orEmpty()
            .asSequence()
            .filter { it.channelId.isNotBlank() && it.name.isNotBlank() }
            .filterNot { it.channelId.equals("all", ignoreCase = true) }
            .distinctBy { it.channelId }
            .mapIndexed { index, channel -> channel.channelId to (channel.name to index) }
            .toMap()

    val normalizedGroups = ArrayList<CalendarScheduleGroupUiModel>()
    // Groups follow the iteration order of videos. Each dayKey serves as the group's timeLabel and
    // as every film's startTime.
    videos.forEach { (dayKey, items) ->
        val mappedFilms =
            items
                .map { item ->
                    val channelData = normalizedChannels[item.channelId]
                    // When signed out, favorite and subscription flags are false and favoriteId is
                    // empty. When signed in, an override entry beats the server flag, so an
                    // override of false hides an isFavorite of true.
                    FilmUiModel(
                        id = item.id,
                        name = item.name.displayServerText(),
                        startTime = dayKey,
                        coverUrl = item.coverUrl,
                        episodeNum = item.episodeNum,
                        updateDesc = item.updateDesc.displayServerText(),
                        channelId = item.channelId,
                        categoryName = item.categoryName.displayServerText(),
                        typeNames = item.typeItemNames,
                        quality = item.quality.displayServerText(),
                        isVip = item.isVip,
                        isFavorited = if (isAuthenticated) favoriteStateOverrides[item.id] ?: item.isFavorite else false,
                        favoriteId = if (isAuthenticated) favoriteIds[item.id].orEmpty() else "",
                        isSubscribed = if (isAuthenticated) subscriptionStateOverrides[item.id] ?: item.isSubscribed else false,
                        subTitle = item.subTitle.displayServerText(),
                        description = item.description.displayServerText(),
                        year = item.year,
                        area = item.area,
                        channelName = channelData?.first.orEmpty(),
                        channelColorIndex = channelData?.second,
                    )
                }
        // A day with no items adds no group.
        if (mappedFilms.isNotEmpty()) {
            normalizedGroups += CalendarScheduleGroupUiModel(timeLabel = dayKey, films = mappedFilms)
        }
    }
    return normalizedGroups
}
