package com.yy.myuko.shared.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavEntryBackInterceptor
import com.yy.myuko.core.ui.navigation.RouteComposeEffect
import com.yy.myuko.shared.presentation.screen.episode.EpisodeFeedbackSourceKt.buildFilmDetailFeedbackSource
import com.yy.myuko.shared.presentation.screen.episode.EpisodeScreen

/** A video's detail and player ([EpisodeRouter]). */
@Composable
fun EpisodeRouteContent(entry: NavBackStackEntry, navigator: MyukoNavigator) {
    NavEntryBackInterceptor(entry)
    val router = entry.toRoute<EpisodeRouter>()
    (router as? RouteComposeEffect)?.ApplyEffect()
    EpisodeScreen(
        videoId = router.videoId,
        initialEpisode = router.initialEpisodeNum,
        initialTitle = router.title,
        initialPoster = router.coverUrl,
        startsPlaybackOnEnter = router.startsPlaybackOnEnter,
        onBack = { navigator.navigateUp() },
        // Another video picked on the page (recommendations, seasons).
        onNavigateToVideo = { videoId -> navigateToEpisodeCapped(navigator, EpisodeRouter(videoId = videoId)) },
        // Downloading episodes of the video from the given line.
        onDownload = { videoId, playerCode -> navigator.navigate(DownloadSelectRouter(videoId.toString(), playerCode)) },
        onNavigateToCast = { sessionId, videoUrl, reselectDevice ->
            navigator.navigate(CastRouter(sessionId = sessionId, videoUrl = videoUrl, reselectDevice = reselectDevice))
        },
        // Feedback on what the page plays.
        onNavigateToFeedback = { videoId, title, episodeNum, episodeName, _ ->
            navigator.navigate(
                FeedbackRouter(
                    source = buildFilmDetailFeedbackSource(title, episodeName, episodeNum, null),
                    videoId = videoId,
                    episodeNum = episodeNum,
                    episodeName = episodeName.takeIf { it.isNotBlank() },
                ),
            )
        },
        // The task center, where coins are earned.
        onNavigateToTaskCenter = { navigator.navigate(WelfareRouter) },
        // A category tag of the video: that category's films on the tag.
        onTagRoute = { categoryId, tagName -> navigator.navigate(FilmsRouter(categoryId, tagName)) },
    )
}
