/*
 * Shows the device management destination for one back stack entry, following the same steps as
 * the other destinations: it provides the animation scope, installs the back interceptor, decodes
 * the route and applies any route effect, then shows the screen with a single back action.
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
import com.yy.myuko.shared.presentation.screen.device.DeviceManageScreen

class DeviceManageComposableContent(
    private val navigator: MyukoNavigator,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CompositionLocalProvider(
            LocalAnimatedVisibilityScope provides scope,
        ) {
            entry.NavEntryBackInterceptor()
            // The route is decoded into DeviceManageRouter only so its optional effect can run,
            // and the screen never receives it.
            val router = entry.toRoute<DeviceManageRouter>()
            (router as? RouteComposeEffect)?.ApplyEffect()
            // The callback is kept across recompositions until the navigator changes.
            DeviceManageScreen(
                remember(navigator) { DeviceManageBackAction(navigator) },
            )
        }
    }
}
