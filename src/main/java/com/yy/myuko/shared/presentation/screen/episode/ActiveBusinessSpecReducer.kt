/*
 * On a successful cast login, mutates the Active state by consuming the pending cast request
 * carried in the action.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun ChangeableState<EpisodeState.Active>.activeBusinessSpecReducer(
    iaction: EpisodeAction.InternalCastLoginSucceeded,
): ChangedState<out EpisodeState> = mutate { consumePendingCastAfterLogin(iaction.request) }
