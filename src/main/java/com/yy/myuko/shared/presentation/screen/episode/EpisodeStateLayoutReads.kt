package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/** The detail's load state; an Idle page has not started fetching one. */
val EpisodeState.videoDetail: VideoDetailState
    get() = (this as? EpisodeState.Active)?.videoDetail ?: VideoDetailState.Idle

/** The message of a failed detail load; null while the detail did not fail. */
val EpisodeState.errorMessage: String?
    get() = (videoDetail as? VideoDetailState.Error)?.message

val EpisodeState.likeState: LikeUiState
    get() = (this as? EpisodeState.Active)?.likeState ?: LikeUiState()

val EpisodeState.favoriteState: FavoriteUiState
    get() = (this as? EpisodeState.Active)?.favoriteState ?: FavoriteUiState()

val EpisodeState.recommendations: List<FilmUiModel>
    get() = (this as? EpisodeState.Active)?.recommendations.orEmpty()

/** The episodes of the shown line in the shown catalog; empty while either is missing. */
val EpisodeState.displayEpisodes: List<EpisodeUiItem>
    get() = displayPlayerCode?.let { code -> displayCatalog?.getEpisodes(code) }.orEmpty()
