/*
 * Reduces a FavoriteChange into the calendar state. If a favorite toggle for that video is still
 * pending in the view model, the change is ignored. Otherwise the matching film in dayStates is
 * updated through updateFilm, and the video's favorite flag is recorded in favoriteStateOverrides.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.favorite.model.FavoriteChange

internal class CalendarFavoriteChangeReducer(
    private val viewModel: CalendarViewModel,
) {
    suspend operator fun invoke(
        state: ChangeableState<CalendarState>,
        action: FavoriteChange,
    ): ChangedState<CalendarState> {
        // While the toggle for this videoId is in flight, the outside change is skipped and the
        // state is returned untouched.
        val isMutationActive = viewModel.favoriteToggle.isPending(action.videoId)
        return if (isMutationActive) {
            state.noChange()
        } else {
            state.mutate { applyFavoriteChange(action, it) }
        }
    }
}

private fun applyFavoriteChange(
    action: FavoriteChange,
    state: CalendarState,
): CalendarState =
    state.copy(
        dayStates =
            state.dayStates.updateFilm(action.videoId) { model ->
                applyFavoriteChangeToFilm(action, model)
            },
        favoriteStateOverrides = state.favoriteStateOverrides + (action.videoId to action.isFavorited),
    )

private fun applyFavoriteChangeToFilm(
    action: FavoriteChange,
    model: FilmUiModel,
): FilmUiModel {
    return model.copy(
        isFavorited = action.isFavorited,
        favoriteId = if (action.isFavorited) action.favoriteId else "",
    )
}
