/*
 * Serves the welfare hub screen as a navigation destination: the scope is provided, back handling
 * is tied to the entry, the route's optional effect is applied, and back presses go to the
 * navigator.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute

import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavEntryBackInterceptor
import com.yy.myuko.core.ui.navigation.RouteComposeEffect
import com.yy.myuko.shared.presentation.screen.welfare.hub.WelfareHubScreen

class WelfareHubComposable(
    private val navigator: MyukoNavigator,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
            // The interceptor is attached to this entry before the route is decoded or the screen
            // is composed.
            NavEntryBackInterceptor(entry)
            val router = entry.toRoute<WelfareHubRouter>()
            (router as? RouteComposeEffect)?.ApplyEffect()
            // Composing the lambda does not navigate; welfareHubBackAction runs only when the
            // screen invokes onBack.
            WelfareHubScreen(onBack = { with(navigator) { welfareHubBackAction() } })
        }
    }
}
