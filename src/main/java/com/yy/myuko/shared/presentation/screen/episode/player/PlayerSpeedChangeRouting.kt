package com.yy.myuko.shared.presentation.screen.episode.player

import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction

/**
 * Pure routing for a playback-speed change, keyed by WHERE the change came from.
 *
 * A change from the speed panel goes to [onSpeedChange] as is; a long-press change is
 * dispatched as [EpisodeAction.SetPlaybackSpeed].
 */
internal fun playerSpeedChangeCallback(
    source: PlayerSpeedChangeSource,
    onSpeedChange: ((Float) -> Unit)?,
    dispatch: (EpisodeAction) -> Unit,
): ((Float) -> Unit)? =
    when (source) {
        // This may be null, and then a panel change gets no handler here; it never falls back to
        // dispatch.
        PlayerSpeedChangeSource.SpeedPanel -> onSpeedChange
        // A long-press change always goes through dispatch and ignores onSpeedChange.
        PlayerSpeedChangeSource.LongPress -> { speed -> dispatch(EpisodeAction.SetPlaybackSpeed(speed)) }
    }
