package com.yy.myuko.shared.presentation.navigation

import co.touchlab.kermit.Logger

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.favorite.model.FavoriteItem
import com.yy.myuko.shared.domain.playhistory.model.ContinueWatchingItem
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.presentation.screen.search.SearchResultUiItem

val episodePerfLogger: Logger = logger("EpisodePerf")

/**
 * What a card showed of a video (cover, title, score), carried into [EpisodeRouter] so the detail
 * page can show it until the detail loads.
 */
data class EpisodeCardPreview(
    val coverUrl: String? = null,
    val title: String? = null,
    val score: String? = null,
)

/** How the detail page was entered: a passive entry (card, cover, play button) starts playback on enter. */
enum class EpisodePlayEntry(val startsPlaybackOnEnter: Boolean) {
    Passive(true),
}

fun ContinueWatchingItem.toEpisodeCardPreview(): EpisodeCardPreview =
    EpisodeCardPreview(coverUrl = coverUrl.ifBlank { null }, title = videoTitle.ifBlank { null })

fun FavoriteItem.toEpisodeCardPreview(): EpisodeCardPreview =
    EpisodeCardPreview(coverUrl = coverUrl.ifBlank { null }, title = videoName.ifBlank { null })

fun PlayHistory.toEpisodeCardPreview(): EpisodeCardPreview =
    EpisodeCardPreview(
        coverUrl = coverUrl.ifBlank { null },
        title = videoTitle.ifBlank { videoName }.ifBlank { null },
    )

fun SearchResultUiItem.toEpisodeCardPreview(): EpisodeCardPreview =
    EpisodeCardPreview(
        coverUrl = imageUrl.ifBlank { null },
        title = name.ifBlank { null },
        score = score?.toString(),
    )

/** The preview of the season [videoId] of [item]'s series; the card's own cover and name when it is not one of them. */
fun seasonEpisodeCardPreview(item: SearchResultUiItem, videoId: String): EpisodeCardPreview {
    val season = item.series?.seasons?.firstOrNull { it.videoId == videoId }
        ?: return item.toEpisodeCardPreview()
    return EpisodeCardPreview(
        coverUrl = season.posterUrl.ifBlank { item.imageUrl }.ifBlank { null },
        title = season.title.ifBlank { item.name }.ifBlank { null },
    )
}

/** Logs which card path opened a detail page, with the preview title it carries. */
fun logRoutePreview(route: String, videoId: String, title: String?) {
    episodePerfLogger.i { "event=route_preview route=$route videoId=$videoId title=${title.orEmpty()}" }
}
