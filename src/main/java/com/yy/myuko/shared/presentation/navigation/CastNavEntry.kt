/*
 * Renders the cast screen for one back stack entry: it decodes the CastRouter, runs the route's
 * compose effect when it has one, and passes the session id, video URL and reselect flag to
 * CastScreen with callbacks built on the navigator.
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
import com.yy.myuko.shared.presentation.screen.cast.CastScreen

@Composable
fun CastNavEntry(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    navigator: MyukoNavigator,
) {
    CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
        entry.NavEntryBackInterceptor()
        // toRoute decodes the typed route from the entry's arguments, and the next line runs
        // ApplyEffect only when that route implements RouteComposeEffect.
        val route = entry.toRoute<CastRouter>()
        (route as? RouteComposeEffect)?.ApplyEffect()
        val sessionId = route.sessionId
        val videoUrl = route.videoUrl
        val reselectDevice = route.reselectDevice
        // Keyed on navigator, so each callback object keeps its identity across recompositions and
        // is rebuilt only when a different navigator instance arrives.
        val onBack = remember(navigator) { CastBackAction(navigator) }
        val onOpenSettings = remember(navigator) { CastOpenSettingsAction(navigator) }
        val onNavigateToDeviceList = remember(navigator) { CastReselectDeviceAction(navigator) }
        CastScreen(
            sessionId = sessionId,
            videoUrl = videoUrl,
            onBack = onBack,
            onOpenSettings = onOpenSettings,
            reselectDevice = reselectDevice,
            onNavigateToDeviceList = onNavigateToDeviceList,
        )
    }
}
