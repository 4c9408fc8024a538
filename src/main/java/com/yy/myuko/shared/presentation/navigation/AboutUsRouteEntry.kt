/*
 * Draws the about-us destination. Invoking the class with a transition scope and a back-stack
 * entry exposes that scope to the screen, decodes the entry as AboutUsRouter, and shows
 * AboutUsScreen with its back action routed to the navigator.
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
import com.yy.myuko.shared.presentation.screen.aboutus.AboutUsScreen

class AboutUsRouteEntry(private val navigator: MyukoNavigator) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides animatedContentScope) {
            NavEntryBackInterceptor(entry)
            // The safe cast means only routes that implement RouteComposeEffect run ApplyEffect;
            // any other route is decoded and then ignored.
            entry.toRoute<AboutUsRouter>().also { (it as? RouteComposeEffect)?.ApplyEffect() }
            AboutUsScreen(
                onClickBack = { navigator.handleBackOnMainRoot() },
            )
        }
    }
}
