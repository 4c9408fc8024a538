/*
 * Renders the subscription screen for a back-stack entry under the entry's AnimatedContentScope.
 * First it registers the entry with NavEntryBackInterceptor and applies any effect carried by the
 * decoded SubscriptionRouter. The screen receives two actions bound to the navigator: one for
 * going back and one for opening a video.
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
import com.yy.myuko.shared.presentation.screen.subscription.SubscriptionScreen

internal class SubscriptionDestination(private val navigator: MyukoNavigator) : ComposeContent {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) = CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
        NavEntryBackInterceptor(entry)
        val router = entry.toRoute<SubscriptionRouter>()
        (router as? RouteComposeEffect)?.ApplyEffect()
        // Both actions are remembered with navigator as the key, so each keeps its instance across
        // recompositions and is rebuilt only if a different navigator is supplied.
        SubscriptionScreen(remember(navigator) { subscriptionBackAction(navigator) }
        , remember(navigator) { subscriptionOpenVideoAction(navigator) }
        )
    }
}
