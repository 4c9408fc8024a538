/*
 * In the Idle state, a danmaku account session change swaps the danmaku state for
 * invalidateForAccountSession's result with the new session, and copy keeps every other field.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.invalidateForAccountSession

internal fun idleDanmakuAccountSessionChanged(
    state: ChangeableState<EpisodeState.Idle>,
    changed: EpisodeAction.InternalDanmakuAccountSessionChanged,
): ChangedState<EpisodeState> =
    state.mutate {
        copy(
            danmaku = invalidateForAccountSession(danmaku, changed.accountSession),
        )
    }
