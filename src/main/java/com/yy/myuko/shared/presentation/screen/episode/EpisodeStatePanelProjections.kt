package com.yy.myuko.shared.presentation.screen.episode

/** The page's playback; Idle has none yet and counts as the empty idle playback. */
val EpisodeState.playback: PlaybackState
    get() = (this as? EpisodeState.Active)?.playback ?: PlaybackState.Idle.Empty

/**
 * The line the line panels mark as chosen: the line being loaded while a switch runs, else the
 * line playing. Picking it again dispatches nothing.
 */
val EpisodeState.linePanelSelectedPlayerCode: String?
    get() = ((this as? EpisodeState.Active)?.playCatalog as? PlayCatalogState.Loading)?.loadingPlayerCode
        ?: activePlayerCode
