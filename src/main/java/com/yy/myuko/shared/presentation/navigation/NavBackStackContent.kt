/*
 * Renders one back-stack entry so the transition's AnimatedContentScope reaches every descendant
 * through LocalAnimatedVisibilityScope, then delegates the actual content to NavRouteEntry with
 * the shared navigator.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavBackStackEntry
import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import com.yy.myuko.core.ui.navigation.MyukoNavigator

/**
 * Body closure that renders one [NavBackStackEntry] in the app navigation graph.
 */
class NavBackStackContent(private val navigator: MyukoNavigator) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only composables inside this block see scope, and a fresh NavRouteEntry is built on each
        // composition.
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
            NavRouteEntry(entry = entry, navigator = navigator).Content()
        }
    }
}
