/*
 * Wraps episode content in the entry's transition scope through LocalAnimatedVisibilityScope.
 * EpisodeRouteContent receives the back-stack entry and navigator as given and handles the rest of
 * the episode screen.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavBackStackEntry
import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import com.yy.myuko.core.ui.navigation.MyukoNavigator

internal class EpisodeComposableDestination(
    private val navigator: MyukoNavigator,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides animatedScope) {
            EpisodeRouteContent(entry, navigator)
        }
    }
}
