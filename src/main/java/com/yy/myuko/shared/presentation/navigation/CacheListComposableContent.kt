/*
 * Shows the cache list destination for one back stack entry. It gives child composables this
 * destination's animation scope, installs the entry's back interceptor, decodes the route and runs
 * its effect when present, then passes the screen four actions built on the navigator.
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
import com.yy.myuko.shared.presentation.screen.download.CacheListScreen

class CacheListComposableContent(
    private val navigator: MyukoNavigator,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Child composables reading LocalAnimatedVisibilityScope get this destination's scope, but
        // only inside this block.
        CompositionLocalProvider(
            LocalAnimatedVisibilityScope provides scope,
        ) {
            entry.NavEntryBackInterceptor()
            // The safe cast skips the effect for routes that do not implement RouteComposeEffect.
            val router = entry.toRoute<CacheListRouter>()
            (router as? RouteComposeEffect)?.ApplyEffect()
            // Callbacks are kept across recompositions until the navigator changes.
            CacheListScreen(
                remember(navigator) { CacheListBackAction(navigator) },
                remember(navigator) { CacheListPlayVideoAction(navigator) },
                remember(navigator) { CacheListOpenDetailAction(navigator) },
                remember(navigator) { CacheListOpenCachingAction(navigator) },
            )
        }
    }
}
