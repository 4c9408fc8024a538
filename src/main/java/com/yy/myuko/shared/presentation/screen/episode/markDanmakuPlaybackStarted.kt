/*
 * Records, at most once per playback session, that danmaku playback has started, and drops stale
 * or repeated actions.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.diagnostic.toPlaybackDiagnosticSessionKey

internal suspend fun markDanmakuPlaybackStarted(
    state: ChangeableState<EpisodeState.Active>,
    action: EpisodeAction.InternalMarkDanmakuPlaybackStarted
): ChangedState<EpisodeState> {
    // Actions arriving while playback is not Playing are ignored.
    val playing = state.snapshot.playback as? PlaybackState.Playing ?: return state.noChange()
    // A key that differs from the current Playing session's key is stale and is dropped.
    if (action.sessionKey != playing.toPlaybackDiagnosticSessionKey()) return state.noChange()
    // A repeat mark for the same session leaves the state unchanged.
    if (state.snapshot.danmakuPlaybackStartedSessionKey == action.sessionKey) {
        return state.noChange()
    }
    return state.mutate {
        copy(danmakuPlaybackStartedSessionKey = action.sessionKey)
    }
}
