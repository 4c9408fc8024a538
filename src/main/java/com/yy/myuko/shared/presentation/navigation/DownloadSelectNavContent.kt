/*
 * Shows the download-selection destination. Inside a provider that exposes this entry's
 * animatedScope, it decodes DownloadSelectRouter from the back stack entry, builds callbacks from
 * the navigator and passes them, with the route's video id, to DownloadSelectScreen. If the route
 * implements RouteComposeEffect, its effect runs before the screen is built.
 */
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
import com.yy.myuko.shared.presentation.screen.download.DownloadSelectScreen

class DownloadSelectNavContent(
    private val navigator: MyukoNavigator,
) : ComposeContent {

    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Composables inside this block that read LocalAnimatedVisibilityScope get this entry's
        // transition scope instead of an outer one.
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides animatedScope) {
            NavEntryBackInterceptor(backStackEntry)
            // toRoute rebuilds the typed route from the entry's arguments, so videoId is the value
            // passed by the navigation call that opened this screen.
            val destination = backStackEntry.toRoute<DownloadSelectRouter>()
            (destination as? RouteComposeEffect)?.ApplyEffect()
            val videoId = destination.videoId
            // Keying each remember on navigator keeps the same callback instance across
            // recompositions and rebuilds it only when a different navigator is passed.
            val onBack = remember(navigator) { DownloadSelectBackAction(navigator) }
            val onNavigateToCacheList = remember(navigator) { DownloadSelectCacheListAction(navigator) }
            val onNavigateToWelfare = remember(navigator) { DownloadSelectWelfareAction(navigator) }
            // Keyed on destination too, because the action opens this route's video.
            val onNavigateToEpisode = remember(navigator, destination) { DownloadSelectEpisodeAction(navigator, videoId) }
            val toLogin = remember(navigator) { DownloadSelectLoginAction(navigator) }
            // A non-numeric or empty id falls back to 0L. For example, "42" becomes 42L and "abc"
            // becomes 0L.
            DownloadSelectScreen(
                bookId = videoId.toLongOrNull() ?: 0L,
                onBack = onBack,
                onNavigateToCacheList = onNavigateToCacheList,
                onNavigateToWelfare = onNavigateToWelfare,
                onNavigateToEpisode = onNavigateToEpisode,
                toLogin = toLogin,
            )
        }
    }
}
