/*
 * Renders the notification destination. It wraps NotificationScreen in the entry's visibility
 * scope, decodes the entry into a NotificationRouter and runs that router's effect when it has
 * one. It then passes the screen a back callback built from the navigator.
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
import com.yy.myuko.shared.presentation.screen.notification.NotificationScreen

internal class NotificationRouteContent(
    private val navigator: MyukoNavigator,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry,
    ) {
        // Nested composables read LocalAnimatedVisibilityScope as this entry's
        // animatedVisibilityScope.
        CompositionLocalProvider(
            LocalAnimatedVisibilityScope provides animatedVisibilityScope,
        ) {
            NavEntryBackInterceptor(navBackStackEntry)
            // toRoute builds the router from the arguments stored in this back stack entry.
            val router = navBackStackEntry.toRoute<NotificationRouter>()
            if (router is RouteComposeEffect) {
                router.ApplyEffect()
            }

            // remember keeps the back callback stable across recompositions and rebuilds it only
            // when navigator changes.
            NotificationScreen(
                remember(navigator) { notificationBackAction(navigator) },
            )
        }
    }
}
