/*
 * Builds the next Active state by clearing only the last canonical media command request token;
 * copy keeps every other field.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun ChangeableState<EpisodeState.Active>.resetActiveState(): ChangedState<EpisodeState> =
    mutate {
        this.copy(
            lastCanonicalMediaCommandRequestToken = null,
        )
    }
