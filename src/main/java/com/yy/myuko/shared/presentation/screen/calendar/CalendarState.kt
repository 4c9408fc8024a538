package com.yy.myuko.shared.presentation.screen.calendar

import kotlinx.datetime.LocalDate

/**
 * Every field has a default, so CalendarState() is a valid starting state; dayIndex 0 points at no
 * day until days is non-empty.
 */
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
