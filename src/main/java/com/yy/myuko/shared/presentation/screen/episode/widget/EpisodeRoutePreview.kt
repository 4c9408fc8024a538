package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * What the route that opened the page already knew of the video (title, score, episode status),
 * drawn by the detail while its own detail still loads or failed.
 */
data class EpisodeRoutePreview(
    val title: String,
    val score: String?,
    val episodesText: String?,
)

/** The route preview of the page; null when the route carried no title. */
val LocalEpisodeRoutePreview: ProvidableCompositionLocal<EpisodeRoutePreview?> = staticCompositionLocalOf { null }

/**
 * The preview of the route for [routeVideoId]; null without a title, and once the page shows
 * another video ([stateVideoId]) than the route's.
 */
@Composable
fun rememberEpisodeRoutePreview(
    routeVideoId: String,
    title: String?,
    score: String?,
    stateVideoId: String?,
    episodesText: String?,
): EpisodeRoutePreview? = remember(routeVideoId, title, score, stateVideoId, episodesText) {
    if (title.isNullOrBlank() || (stateVideoId != null && stateVideoId != routeVideoId)) {
        null
    } else {
        EpisodeRoutePreview(title, score?.takeIf { it.isNotBlank() }, episodesText?.takeIf { it.isNotBlank() })
    }
}

/**
 * The cover for the page's current session: the detail's own, else the cover the route carried
 * ([routeCoverUrl]) while the page still shows the route's video ([routeVideoId]).
 */
fun resolveEpisodeCoverUrl(
    detailCoverUrl: String?,
    routeCoverUrl: String?,
    routeVideoId: String,
    stateVideoId: String?,
): String? =
    detailCoverUrl?.takeIf { it.isNotBlank() }
        ?: routeCoverUrl?.takeIf { stateVideoId == null || stateVideoId == routeVideoId }
