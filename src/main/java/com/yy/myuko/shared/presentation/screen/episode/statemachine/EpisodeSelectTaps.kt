package com.yy.myuko.shared.presentation.screen.episode.statemachine

import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/** The episode selected but not started (playback Idle on a settled selection). */
private fun EpisodeState.Active.idleSelection() =
    (playback as? PlaybackState.Idle)?.takeUnless { it.provisionalSelection }?.selection

/** A tap on the episode that is selected but not started yet: it starts it, through the page's play gates. */
internal fun isIdleCurrentEpisodeTap(active: EpisodeState.Active, action: EpisodeAction.SelectEpisode): Boolean {
    val selection = active.idleSelection() ?: return false
    return selection.episodeName == action.episodeName && selection.episodeNum == action.episodeNum
}

/**
 * A tap on another episode while nothing plays and the detail's ad gate has not opened yet: the
 * playback only takes the new selection, and the tap starts it through the play gates.
 */
internal fun isIdleOtherEpisodeTapBeforeGate(active: EpisodeState.Active, action: EpisodeAction.SelectEpisode): Boolean {
    val selection = active.idleSelection() ?: return false
    return !active.interstitialReady &&
        (selection.episodeName != action.episodeName || selection.episodeNum != action.episodeNum)
}

/** A tap before any episode is selected (the catalog or the first selection still loading) is kept for the first selection. */
internal fun queuedEpisodeSelectTarget(active: EpisodeState.Active, action: EpisodeAction.SelectEpisode): EpisodeAction.SelectEpisode? =
    action.takeIf { active.playback.selection == null }

/** The first selection goes to the tapped episode; the entry's start position belonged to the episode it named. */
internal fun EpisodeState.Active.queueEpisodeSelect(action: EpisodeAction.SelectEpisode): EpisodeState.Active {
    if (initialEpisodeNum == action.episodeNum && (initialEpisodeName == null || initialEpisodeName == action.episodeName)) return this
    return copy(initialEpisodeName = action.episodeName, initialEpisodeNum = action.episodeNum, initialPlayPositionMs = null)
}
