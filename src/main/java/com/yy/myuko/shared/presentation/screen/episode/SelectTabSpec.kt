/*
 * A pure reducer that replaces the selected tab in the active state, with no effects.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal fun selectTabSpec(
    state: ChangeableState<EpisodeState.Active>,
    action: EpisodeAction.SelectTab
): ChangedState<out EpisodeState> {
    return state.mutate { copy(selectedTab = action.tab) }
}
