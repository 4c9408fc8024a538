/*
 * Holds composable slot bodies for the calendar screen. Three of them draw nothing, one draws the
 * app's edge indicator for the given edge and display state, and two render CalendarScreenContent
 * over the fake filled or empty calendar state with a callback that does nothing.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.yy.myuko.core.ui.foundation.widgets.EdgeDisplayState
import com.yy.myuko.core.ui.foundation.widgets.LodeEdge
import com.yy.myuko.shared.presentation.widget.AppEdgeIndicator

// Intentionally empty slot content.
@Composable
internal fun emptySlotOne() {
}

// Intentionally empty slot content.
@Composable
internal fun BoxScope.boxPreviewSlot() {
}

@Composable
internal fun edgeIndicatorSlot(lodeEdge: LodeEdge, displayState: EdgeDisplayState, value: Float) {
  AppEdgeIndicator(lodeEdge, displayState)
}

@Composable
internal fun ColumnScope.calendarPreviewWithData() {
  CalendarScreenContent(fakeCalendarStateWithFilms, {})
}

// Intentionally empty slot content.
@Composable
internal fun emptySlotTwo() {
}

@Composable
internal fun ColumnScope.calendarPreviewEmpty() {
  CalendarScreenContent(fakeCalendarEmptyState, {})
}
