/*
 * Renders the platform notice list. It receives its back stack entry at construction instead of
 * per call, and it provides no visibility scope. It decodes the route, applies the route's
 * optional effect and gives the screen back and item-click callbacks.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute

import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavEntryBackInterceptor
import com.yy.myuko.core.ui.navigation.RouteComposeEffect
import com.yy.myuko.shared.presentation.screen.platformnotice.PlatformNoticeListScreen

internal class PlatformNoticeListRouteContent(
    private val navBackStackEntry: NavBackStackEntry,
    private val navigator: MyukoNavigator,
) {
    @Composable
    operator fun invoke() {
        NavEntryBackInterceptor(navBackStackEntry)
        // The entry held from construction is decoded on each composition.
        val router = navBackStackEntry.toRoute<PlatformNoticeListRouter>()
        if (router is RouteComposeEffect) {
            router.ApplyEffect()
        }

        // Both callbacks are remembered against navigator, so they keep their identity until the
        // navigator changes.
        PlatformNoticeListScreen(
            remember(navigator) { platformNoticeBackAction(navigator) },
            remember(navigator) { platformNoticeItemClickAction(navigator) },
        )
    }
}
