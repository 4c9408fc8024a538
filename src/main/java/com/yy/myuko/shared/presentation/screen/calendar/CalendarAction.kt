/*
 * Lists the calendar screen's events: user intents for days picked by index, channel changes,
 * refreshes, subscribing, favoriting and navigation, plus internal results that report an applied
 * favorite or subscription. Those results carry a Session with the account user id and the session
 * generation, and an optional message list.
 */
package com.yy.myuko.shared.presentation.screen.calendar

sealed interface CalendarAction {
    data class SelectDay(val index: Int) : CalendarAction
    data class LoadDay(val index: Int) : CalendarAction
    data object RefreshFromStaleBar : CalendarAction
    data class RevalidateDay(val index: Int) : CalendarAction
    data class LoadMore(val index: Int) : CalendarAction
    data object Refresh : CalendarAction
    data class SelectChannel(val channelId: String) : CalendarAction
    data object WarmCachedDays : CalendarAction
    data class NavigateToEpisodePlay(val videoId: String) : CalendarAction
    data object NavigateBack : CalendarAction
    data object NavigateToMain : CalendarAction
    data class Subscribe(val videoId: String, val subscribe: Boolean) : CalendarAction
    data class ChangeScreenActive(val active: Boolean) : CalendarAction

    /**
     * Session does not implement CalendarAction and only travels inside the internal results; its
     * user id is nullable, so a result can carry no account.
     */
    data class Session(
        val accountUserId: String?,
        val accountSessionGeneration: Long,
    )

    data class Favorite(
        val videoId: String,
        val targetFavorited: Boolean,
    ) : CalendarAction

    /**
     * favoriteId may be null, and messages defaults to an empty list when the result brings none.
     */
    data class InternalFavoriteApplied(
        val videoId: String,
        val isFavorited: Boolean,
        val favoriteId: String?,
        val session: Session,
        val messages: List<String> = emptyList(),
    ) : CalendarAction

    data class InternalSubscriptionApplied(
        val videoId: String,
        val isSubscribed: Boolean,
        val session: Session,
        val messages: List<String> = emptyList(),
    ) : CalendarAction
}
