/*
 * Applies the outcome of a subscription operation to the calendar state, but only when
 * viewModel.isSameSession matches the action's session. Any messages are posed as ShowMessage
 * effects, and then the film's isSubscribed flag and subscriptionStateOverrides are updated.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class CalendarInternalSubscriptionAppliedReducer(
    private val viewModel: CalendarViewModel,
) {
    suspend operator fun invoke(
        state: ChangeableState<CalendarState>,
        action: CalendarAction.InternalSubscriptionApplied,
    ): ChangedState<CalendarState> {
        // When the sessions differ, the result and its messages are both dropped.
        if (!viewModel.isSameSession(state.snapshot, action.session)) return state.noChange()
        action.messages.forEach { message -> viewModel.poseEffect(CalendarEffect.ShowMessage(message)) }
        return state.mutate { applySubscriptionApplied(action, it) }
    }
}

private fun applySubscriptionApplied(
    action: CalendarAction.InternalSubscriptionApplied,
    state: CalendarState,
): CalendarState =
    state.copy(
        dayStates =
            state.dayStates.updateFilm(action.videoId) { model ->
                applySubscriptionToFilm(action, model)
            },
        subscriptionStateOverrides = state.subscriptionStateOverrides + (action.videoId to action.isSubscribed),
    )

private fun applySubscriptionToFilm(
    action: CalendarAction.InternalSubscriptionApplied,
    model: FilmUiModel,
): FilmUiModel =
    model.copy(
        isSubscribed = action.isSubscribed,
    )
