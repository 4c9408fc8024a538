/*
 * Holds the calendar screen's state and the pure helpers that derive what it shows. CalendarState
 * keeps a seven-day window of dates, and dayStates stores per-day loading, paging and film data
 * keyed by the index into that window. The per-day helpers decide loading status, whether more
 * pages can load, which channel is selected and which films are visible. appendPage merges a
 * fetched page into one day's state, while the map extensions rewrite films across every stored
 * day. The helpers build new values with copy and mapValues instead of mutating state in place.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.format
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

data class CalendarState(
  val dayIndex: Int = 0,
  val days: List<LocalDate> = emptyList(),
  val isPullToRefresh: Boolean = false,
  val dayStates: Map<Int, CalendarDayState> = emptyMap(),
  val selectedChannelId: String? = null,
  val isLoggedIn: Boolean = false,
  val accountUserId: String? = null,
  val accountSessionGeneration: Long = 0L,
  val favoriteStateOverrides: Map<String, Boolean> = emptyMap(),
  val subscriptionStateOverrides: Map<String, Boolean> = emptyMap(),
  val timeStyle: CalendarTimeStyle = CalendarTimeStyle.None,
  val isScreenActive: Boolean = false,
  val revalidateWhenActive: Boolean = false,
  val staleBarRetryPending: Boolean = false
)

private val MMddFormat = LocalDate.Format {
    monthNumber(Padding.ZERO)
    char('/')
    day(Padding.ZERO)
}

private val MMddDashFormat = LocalDate.Format {
    monthNumber(Padding.ZERO)
    char('-')
    day(Padding.ZERO)
}

private val AllChannel = CalendarChannelUiModel("all", "全部")

/**
 * Index 2 is today, because getNearby7Days puts two earlier days before it.
 */
fun getInitState() = CalendarState(dayIndex = 2, days = getNearby7Days())

fun getNearby7Days(
    baseInstant: Instant = Clock.System.now(),
    zone: kotlinx.datetime.TimeZone = kotlinx.datetime.TimeZone.currentSystemDefault(),
): List<LocalDate> {
    val today = baseInstant.toLocalDateTime(zone).date
    // Deltas -2..4 give seven dates; if today is the 10th, the list runs from the 8th to the 14th.
    return (-2..4).map { delta -> today.plus(DatePeriod(days = delta)) }
}

fun CalendarState.currentDayState(): CalendarDayState = dayStateAt(dayIndex)

/**
 * An index with no entry yields a fresh default CalendarDayState, so days not yet fetched can
 * still be read.
 */
fun CalendarState.dayStateAt(index: Int): CalendarDayState =
    dayStates[index] ?: CalendarDayState()

/**
 * Indexes days directly, so an index outside the list, or any index on the empty default list,
 * throws.
 */
fun CalendarState.playDate(index: Int = dayIndex): LocalDate = days[index]

fun LocalDate.formatToMMddDash(): String = format(MMddDashFormat)

fun LocalDate.relativeDayOrWeekLabel(
    timeZone: kotlinx.datetime.TimeZone = kotlinx.datetime.TimeZone.currentSystemDefault(),
): String {
    val today = Clock.System.now().toLocalDateTime(timeZone).date
    return relativeDayOrWeekLabel(this, today)
}

/**
 * Yesterday, today and tomorrow are matched by date equality before the weekday fallback, so a
 * date two days ahead gets its weekday name.
 */
fun relativeDayOrWeekLabel(date: LocalDate, today: LocalDate): String = when (date) {
    today.plus(DatePeriod(days = -1)) -> "昨天"
    today -> "今天"
    today.plus(DatePeriod(days = 1)) -> "明天"
    else -> date.weekChinese()
}

fun LocalDate.weekChinese(): String = when (dayOfWeek) {
    DayOfWeek.MONDAY -> "周一"
    DayOfWeek.TUESDAY -> "周二"
    DayOfWeek.WEDNESDAY -> "周三"
    DayOfWeek.THURSDAY -> "周四"
    DayOfWeek.FRIDAY -> "周五"
    DayOfWeek.SATURDAY -> "周六"
    DayOfWeek.SUNDAY -> "周日"
}

/**
 * With pageIndex 2 and totalPages 3 this is true; at page 3 of 3 it is false.
 */
fun CalendarDayState.getHasMore(): Boolean =
    loaded && pageIndex < totalPages

/**
 * A cached state never loads more, so paging only continues from freshly fetched data.
 */
fun CalendarDayState.canLoadMore(isRefreshing: Boolean): Boolean =
    loaded && !isLoadingMore && !isRefreshing && getHasMore() && !isFromCache

fun CalendarDayState.isFirstLoading(): Boolean =
    !loaded && errorMessage == null

fun CalendarDayState.isRefreshIndicatorActive(isRefreshing: Boolean): Boolean =
    isRefreshing || isLoadingMore

/**
 * A single channel wins whatever was selected, and a selection not found among the channels falls
 * back to "all".
 */
fun CalendarDayState.resolveSelectedChannelId(selectedChannelId: String?): String? = when {
    filmGroups.isEmpty() -> null
    channels.isEmpty() -> null
    channels.size == 1 -> channels.single().id
    selectedChannelId != null && channels.any { it.id == selectedChannelId } -> selectedChannelId
    else -> "all"
}

/**
 * Tabs appear only with two or more channels, which matches the single-channel case auto-selecting
 * its channel.
 */
fun CalendarDayState.visibleChannelTabs(): List<CalendarChannelUiModel> = when {
    channels.size >= 2 -> listOf(AllChannel) + channels
    else -> emptyList()
}

fun CalendarDayState.visibleFilmGroups(
    selectedChannelId: String?,
): List<CalendarScheduleGroupUiModel> {
    val resolvedChannelId = resolveSelectedChannelId(selectedChannelId)
    if (resolvedChannelId == null || resolvedChannelId == "all") {
        return filmGroups
    }
    // Groups left with no films after the channel filter are dropped.
    return filmGroups.mapNotNull { group ->
        group.copy(films = group.films.filter { it.channelId == resolvedChannelId })
            .takeIf { it.films.isNotEmpty() }
    }
}

fun CalendarDayState.appendPage(
    pageFilmGroups: List<CalendarScheduleGroupUiModel>,
    pageChannelOrder: List<CalendarChannelUiModel>,
    pageIndex: Int,
    totalPages: Int,
    isRefreshing: Boolean,
    isFromCache: Boolean,
): CalendarDayState {
    // Films already shown on earlier pages are dropped from the new page.
    val seenIds = filmGroups.asSequence()
        .flatMap { it.films.asSequence() }
        .map { it.id }
        .toHashSet()
    // seenIds.add returns false for an id already present, so this also drops repeats within the
    // same page.
    val filteredPageGroups = pageFilmGroups.mapNotNull { group ->
        group.copy(
            films = group.films.filter { film -> seenIds.add(film.id) },
        ).takeIf { it.films.isNotEmpty() }
    }
    val nextGroups = filmGroups + filteredPageGroups
    // Only channels that still have films and a non-blank id stay in the channel list.
    val groupChannelIds = nextGroups.asSequence()
        .flatMap { it.films.asSequence() }
        .map { it.channelId }
        .filter { it.isNotBlank() }
        .toSet()

    // pageChannelOrder comes first, so distinctBy keeps the new page's entry and ordering.
    // totalPages never drops below pageIndex: pageIndex 3 with totalPages 2 stores 3, and
    // getHasMore then returns false. isChannelDataAvailable stays true once any refresh sets it.
    return copy(
        filmGroups = nextGroups,
        channels = (pageChannelOrder + channels)
            .distinctBy { it.id }
            .filter { it.id in groupChannelIds },
        isChannelDataAvailable = isChannelDataAvailable || isRefreshing,
        errorMessage = null,
        loaded = true,
        pageIndex = pageIndex,
        totalPages = maxOf(totalPages, pageIndex),
        isFromCache = isFromCache,
    )
}

/**
 * Applies the transform to every film with this id in every day and group, so a film listed on
 * several days changes everywhere.
 */
fun Map<Int, CalendarDayState>.updateFilm(
    videoId: String,
    transform: (FilmUiModel) -> FilmUiModel,
): Map<Int, CalendarDayState> = mapValues { (_, dayState) ->
    dayState.copy(
        filmGroups = dayState.filmGroups.map { group ->
            group.copy(films = group.films.map { film ->
                if (film.id == videoId) transform(film) else film
            })
        },
    )
}

/**
 * Resets favorite and subscription fields on every film in every day while keeping the film lists
 * themselves.
 */
fun Map<Int, CalendarDayState>.clearUserState(): Map<Int, CalendarDayState> = mapValues { (_, dayState) ->
    dayState.copy(
        filmGroups = dayState.filmGroups.map { group ->
            group.copy(films = group.films.map { film ->
                film.copy(
                    isFavorited = false,
                    favoriteId = "",
                    isSubscribed = false,
                )
            })
        },
    )
}
