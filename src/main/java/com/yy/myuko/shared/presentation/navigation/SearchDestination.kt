/*
 * Shows the search screen for a back-stack entry. It exposes the entry's animation scope, runs any
 * effect the decoded SearchRouter carries, and turns back, query edits, clearing, submitting and
 * item clicks into calls on the held navigator.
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
import com.yy.myuko.shared.presentation.screen.search.SearchScreen

/**
 * The screen receives five navigator-backed callbacks plus the route's transitionKey and keyword.
 */
class SearchDestination(
    private val navigator: MyukoNavigator,
) : ComposeContent {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Provides this entry's AnimatedContentScope through LocalAnimatedVisibilityScope so that
        // descendants can animate with the destination transition.
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
            entry.NavEntryBackInterceptor()
            // Read from the entry's arguments on each composition, so the screen starts from the
            // keyword and transitionKey the route was pushed with.
            val router = entry.toRoute<SearchRouter>()
            // Routes may carry their own effect to run while shown
            (router as? RouteComposeEffect)?.ApplyEffect()
            // Each callback is remembered with navigator as its key, so all five keep their
            // identity across recompositions and are recreated only for a new navigator.
            SearchScreen(
                transitionKey = router.transitionKey,
                keyword = router.keyword,
                onBack = remember(navigator) { SearchOnBack(navigator) },
                onQueryChange = remember(navigator) { SearchOnQueryChange(navigator) },
                onClear = remember(navigator) { SearchOnClear(navigator) },
                onSearch = remember(navigator) { SearchOnSubmit(navigator) },
                onItemClick = remember(navigator) { SearchOnItemClick(navigator) },
            )
        }
    }
}
