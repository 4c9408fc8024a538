/*
 * Renders the cached-episode detail destination by wrapping it in the transition scope, decoding
 * the back stack entry into a CachingEpisodeDetailRouter and running that route's composable
 * effect when it has one. The screen gets four action objects, each built from the navigator.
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
import com.yy.myuko.shared.presentation.screen.download.CachingEpisodeDetailScreen

@Composable
public fun CachingEpisodeDetailNavEntry(scope: AnimatedContentScope, entry: NavBackStackEntry, navigator: MyukoNavigator): Unit {
    CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
        NavEntryBackInterceptor(entry)
        val route = entry.toRoute<CachingEpisodeDetailRouter>()
        if (route is RouteComposeEffect) {
            route.ApplyEffect()
        }
        // Each action is kept by remember keyed on navigator, so recomposition reuses the same
        // instance and only a different navigator creates new ones.
        CachingEpisodeDetailScreen(
            remember(navigator) { CachingEpisodeDetailBackAction(navigator) },
            remember(navigator) { CachingEpisodeDetailPlayAction(navigator) },
            remember(navigator) { CachingEpisodeDetailPartSelectedAction(navigator) },
            remember(navigator) { CachingEpisodeDetailExchangeCloseAction(navigator) }
        )
    }
}
