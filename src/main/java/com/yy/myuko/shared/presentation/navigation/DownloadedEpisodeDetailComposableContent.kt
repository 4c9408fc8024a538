package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavEntryBackInterceptor
import com.yy.myuko.core.ui.navigation.RouteComposeEffect
import com.yy.myuko.shared.presentation.screen.download.DownloadedEpisodeDetailScreen

/**
 * Renders one downloaded episode's detail, identified by the videoId carried in its route.
 */
class DownloadedEpisodeDetailComposableContent(
    private val navigator: MyukoNavigator,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CompositionLocalProvider(
            LocalAnimatedVisibilityScope provides scope,
        ) {
            NavEntryBackInterceptor(entry)
            // Decoded from the entry; a route that is not a RouteComposeEffect applies no effect.
            val router = entry.toRoute<DownloadedEpisodeDetailRouter>()
            (router as? RouteComposeEffect)?.ApplyEffect()
            // The download-more action also captures the route, so it is rebuilt when the route value
            // changes; the others depend only on the navigator.
            val videoId = router.videoId
            // Callbacks are kept across recompositions until their captured values change.
            DownloadedEpisodeDetailScreen(
                videoId,
                remember(navigator) { DownloadedEpisodeDetailBackAction(navigator) },
                remember(navigator) { DownloadedEpisodeDetailPlayAction(navigator) },
                remember(navigator, router) { DownloadedEpisodeDetailDownloadMoreAction(navigator, router) },
            )
        }
    }
}
