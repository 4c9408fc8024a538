/*
 * Shows the films list destination inside the transition scope. It decodes a FilmsRouter from the
 * back stack entry and runs its composable effect if the router type provides one. It then passes
 * the category id, the tag name and four navigator-bound actions to AllFilmScreen.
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
import com.yy.myuko.shared.presentation.screen.film.AllFilmScreen

@Composable
public fun FilmsNavEntry(scope: AnimatedContentScope, entry: NavBackStackEntry, navigator: MyukoNavigator): Unit {
    CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
        NavEntryBackInterceptor(entry)
        val route = entry.toRoute<FilmsRouter>()
        if (route is RouteComposeEffect) {
            route.ApplyEffect()
        }
        // A null initialTagName reaches the screen as an empty string through orEmpty, and the
        // actions are remembered per navigator, so they survive recomposition.
        AllFilmScreen(
            route.categoryId,
            route.initialTagName.orEmpty(),
            remember(navigator) { FilmsBackAction(navigator) },
            remember(navigator) { FilmsGoHomeAction(navigator) },
            remember(navigator) { FilmsItemClickAction(navigator) },
            remember(navigator) { FilmsSearchAction(navigator) }
        )
    }
}
