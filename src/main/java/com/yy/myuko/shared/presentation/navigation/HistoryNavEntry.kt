/*
 * Renders the history screen for one back stack entry: it decodes the HistoryRouter, runs its
 * compose effect when present, and gives HistoryScreen back, go-home and episode-play callbacks
 * built over the navigator.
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
import com.yy.myuko.shared.presentation.screen.history.HistoryScreen

@Composable
fun HistoryNavEntry(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    navigator: MyukoNavigator,
) {
    CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
        entry.NavEntryBackInterceptor()
        // This entry reads no fields of the decoded route; the route is used only for the
        // RouteComposeEffect check on the next line.
        val route = entry.toRoute<HistoryRouter>()
        (route as? RouteComposeEffect)?.ApplyEffect()
        val onBack = remember(navigator) { HistoryBackAction(navigator) }
        val onGoHome = remember(navigator) { HistoryGoHomeAction(navigator) }
        // This action is passed as HistoryScreen's toEpisodePlay parameter, and like the others it
        // is recreated only when the navigator changes.
        val onOpenHistoryDetail = remember(navigator) { HistoryEpisodePlayAction(navigator) }
        HistoryScreen(
            onBack = onBack,
            onGoHome = onGoHome,
            toEpisodePlay = onOpenHistoryDetail,
        )
    }
}
