package com.yy.myuko.shared.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavEntryBackInterceptor
import com.yy.myuko.core.ui.navigation.RouteComposeEffect
import com.yy.myuko.shared.presentation.screen.episode.EpisodeScreen

/** A video's detail and player ([EpisodeRouter]). */
@Composable
fun ComposableDestination5Content(entry: NavBackStackEntry, navigator: MyukoNavigator) {
    NavEntryBackInterceptor(entry)
    val router = entry.toRoute<EpisodeRouter>()
    (router as? RouteComposeEffect)?.ApplyEffect()
    EpisodeScreen(
        videoId = router.videoId,
        initialEpisode = router.initialEpisodeNum,
        initialTitle = router.title,
        initialPoster = router.coverUrl,
        onBack = { navigator.navigateUp() },
    )
}
