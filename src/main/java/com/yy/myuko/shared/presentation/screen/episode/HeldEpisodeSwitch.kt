package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.findEpisodeIndex

/**
 * The episode a switch goes to while the page shows a detail that still waits for its remote
 * upgrade: such a switch is held from the playback and reloads the page on that episode, as a play
 * request does then. Null when no upgrade waits, for actions other than a select, next or previous
 * episode, and when the catalog has no such episode or it is the one selected.
 */
internal fun heldEpisodeSwitchTarget(active: EpisodeState.Active, action: EpisodeAction): EpisodeSelection? {
    if (!active.isDetailAwaitingRemote) return null
    val playerCode = active.activePlayerCode ?: return null
    val episodes = active.currentCatalog?.getEpisodes(playerCode).orEmpty()
    val current = active.selection
    val currentIndex = current?.let { episodes.findEpisodeIndex(it.episodeName, it.episodeNum) } ?: -1
    val target = when (action) {
        is EpisodeAction.SelectEpisode ->
            episodes.firstOrNull { it.episodeName == action.episodeName && it.episodeNum == action.episodeNum }
        EpisodeAction.NextEpisode -> if (currentIndex >= 0) episodes.getOrNull(currentIndex + 1) else null
        EpisodeAction.PreviousEpisode -> if (currentIndex >= 0) episodes.getOrNull(currentIndex - 1) else null
        else -> null
    } ?: return null
    return EpisodeSelection(playerCode, target.episodeName, target.episodeNum)
        .takeIf { it.episodeName != current?.episodeName || it.episodeNum != current.episodeNum }
}
