/*
 * Replaces the stored blocked-author list with freshly loaded entries, with no effects and no
 * equality check.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class BlockedAuthorsLoadedReducer {
    suspend operator fun invoke(
        state: ChangeableState<DanmakuState>,
        action: DanmakuAction.BlockedAuthorsLoaded,
    ): ChangedState<DanmakuState> {
        return state.mutate {
            // The whole list is swapped rather than merged, so an empty entries list clears it.
            copy(
                blockedAuthors = action.entries,
            )
        }
    }
}
