/*
 * Maps serialized calendar API responses into domain models. The response-level mapper decides
 * single-date mode once, by the absence of a channel list. It passes that flag through each day
 * entry to every video. There, the flag controls the channel id fallback. Channel entries are
 * copied only when the list exists.
 */
package com.yy.myuko.shared.data.calendar.mapper

import com.yy.myuko.shared.data.calendar.model.CalendarVideoDataInfo
import com.yy.myuko.shared.data.calendar.model.CalendarVideoInfo
import com.yy.myuko.shared.data.calendar.model.CalendarVideoResponseData
import com.yy.myuko.shared.domain.calendar.model.CalendarChannel
import com.yy.myuko.shared.domain.calendar.model.CalendarVideo
import com.yy.myuko.shared.domain.calendar.model.CalendarVideoData
import com.yy.myuko.shared.domain.calendar.model.CalendarVideoDataResult

/**
 * With no page info, the page count is the requested page itself, so page 2 yields a count of 2.
 */
fun CalendarVideoResponseData.toDomain(page: Int): CalendarVideoDataResult {
    val isSingleDate = channels == null
    return CalendarVideoDataResult(
        data.map { it.toDomain(isSingleDate) },
        channels?.map { CalendarChannel(it.channelId, it.name, it.count) },
        page,
        // The total page count never drops below the requested page
        pageinfo?.pages?.coerceAtLeast(page) ?: page
    )
}

fun CalendarVideoDataInfo.toDomain(isSingleDate: Boolean): CalendarVideoData =
    CalendarVideoData(
        updateTime,
        videoCalendarData.map { it.toDomain(isSingleDate) }
    )

/**
 * Integer flags become true only when they equal exactly 1.
 */
fun CalendarVideoInfo.toDomain(isSingleDate: Boolean): CalendarVideo =
    CalendarVideo(
        videoId,
        videoName,
        coverUrl,
        episodeNum,
        updateDesc,
        // Without a channel list, a blank channel id falls back to the category id
        if (isSingleDate && channelId.isBlank()) categoryId else channelId,
        categoryName,
        typeItemList.map { it.name }.ifEmpty {
            // Used only when the type list is empty, so "a,,b" yields a and b.
            typeItemName.split(",").filter(String::isNotBlank)
        },
        quality,
        isVip == 1,
        isFavorite == 1,
        isSubscribed == 1,
        subTitle,
        description,
        year,
        area
    )
