/*
 * Shows the feedback list screen for a back-stack entry. Its back action and the item-click
 * navigation to detail go through callbacks built from the held navigator, and the decoded
 * FeedbackListRouter is used only for its optional effect.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute

import com.yy.myuko.core.ui.foundation.animate.localAnimatedVisibilityScope
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavEntryBackInterceptor
import com.yy.myuko.core.ui.navigation.RouteComposeEffect
import com.yy.myuko.shared.presentation.screen.feedback.list.FeedbackListScreen

class FeedbackListDestination(
    private val navigator: MyukoNavigator,
) : ComposeContent {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CompositionLocalProvider(localAnimatedVisibilityScope provides scope) {
            entry.NavEntryBackInterceptor()
            // The screen needs no arguments from this route, so it is decoded here only so that
            // any effect it implements can run.
            val router = entry.toRoute<FeedbackListRouter>()
            // Routes may carry their own effect to run while shown
            (router as? RouteComposeEffect)?.ApplyEffect()
            // Both callbacks are remembered per navigator, which keeps their identity stable
            // across recompositions.
            FeedbackListScreen(
                onBack = remember(navigator) { FeedbackListOnBack(navigator) },
                toDetail = remember(navigator) { FeedbackListOnItemClick(navigator) },
            )
        }
    }
}
