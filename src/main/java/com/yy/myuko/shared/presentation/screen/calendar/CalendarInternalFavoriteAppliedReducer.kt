/*
 * Applies the outcome of a favorite operation to the calendar state, but only when
 * viewModel.isSameSession matches the action's session against the current state. Each message in
 * the action is posed as a ShowMessage effect, and then the film and favoriteStateOverrides are
 * updated.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class CalendarInternalFavoriteAppliedReducer(
    private val viewModel: CalendarViewModel,
) {
    suspend operator fun invoke(
        state: ChangeableState<CalendarState>,
        action: CalendarAction.InternalFavoriteApplied,
    ): ChangedState<CalendarState> {
        // A result from another session is dropped before any message is shown, so nothing from it
        // reaches the screen.
        if (!viewModel.isSameSession(state.snapshot, action.session)) return state.noChange()
        action.messages.forEach { message -> viewModel.poseEffect(CalendarEffect.ShowMessage(message)) }
        return state.mutate { applyFavoriteApplied(action, it) }
    }
}

private fun applyFavoriteApplied(
    action: CalendarAction.InternalFavoriteApplied,
    state: CalendarState,
): CalendarState =
    state.copy(
        dayStates =
            state.dayStates.updateFilm(action.videoId) { model ->
                applyFavoriteToFilm(action, model)
            },
        favoriteStateOverrides = state.favoriteStateOverrides + (action.videoId to action.isFavorited),
    )

private fun applyFavoriteToFilm(
    action: CalendarAction.InternalFavoriteApplied,
    model: FilmUiModel,
): FilmUiModel =
    model.copy(
        isFavorited = action.isFavorited,
        favoriteId = action.favoriteId ?: model.favoriteId,
    )
