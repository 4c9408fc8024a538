/*
 * Renders a platform notice detail screen for a back-stack entry and provides the entry's
 * AnimatedContentScope as LocalAnimatedVisibilityScope. The entry is decoded into
 * PlatformNoticeDetailRouter, and the route's id selects which notice the screen shows.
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
import com.yy.myuko.shared.presentation.screen.platformnotice.PlatformNoticeDetailScreen

internal class PlatformNoticeDetailDestination(private val navigator: MyukoNavigator) : ComposeContent {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) = CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
        NavEntryBackInterceptor(entry)
        val router = entry.toRoute<PlatformNoticeDetailRouter>()
        (router as? RouteComposeEffect)?.ApplyEffect()
        // The back action is remembered per navigator, so recomposition reuses the same instance.
        PlatformNoticeDetailScreen(router.id, remember(navigator) { platformNoticeDetailBackAction(navigator) })
    }
}
