/*
 * Renders the favorite list for one back stack entry: it decodes the FavoriteListRouter, runs its
 * compose effect when present, and gives FavoriteListScreen four callbacks for back, settings,
 * favorite detail and history, each wrapping the navigator.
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
import com.yy.myuko.shared.presentation.screen.favoritelist.FavoriteListScreen

@Composable
fun FavoriteListNavEntry(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    navigator: MyukoNavigator,
) {
    // Descendants read the transition scope from LocalAnimatedVisibilityScope, so
    // FavoriteListScreen and the screens below it get the scope from the composition rather than
    // as a parameter.
    CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
        entry.NavEntryBackInterceptor()
        val route = entry.toRoute<FavoriteListRouter>()
        (route as? RouteComposeEffect)?.ApplyEffect()
        // remember(navigator) keeps these action objects stable across recompositions and rebuilds
        // them only if the navigator instance changes.
        val onBack = remember(navigator) { FavoriteListBackAction(navigator) }
        val onOpenSettings = remember(navigator) { FavoriteListOpenSettingsAction(navigator) }
        val onOpenFavoriteDetail = remember(navigator) { FavoriteListOpenDetailAction(navigator) }
        val onOpenHistory = remember(navigator) { FavoriteListOpenHistoryAction(navigator) }
        FavoriteListScreen(
            onBack = onBack,
            onOpenSettings = onOpenSettings,
            onOpenFavoriteDetail = onOpenFavoriteDetail,
            onOpenHistory = onOpenHistory,
        )
    }
}
