/*
 * Shows the feedback detail screen for a back-stack entry. The entry is decoded into a
 * FeedbackDetailRouter whose id picks the feedback to show, and the held navigator backs the
 * screen's back callback.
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
import com.yy.myuko.shared.presentation.screen.feedback.detail.FeedbackDetailScreen

class FeedbackDetailDestination(
    private val navigator: MyukoNavigator,
) : ComposeContent {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Everything inside can read this entry's AnimatedContentScope through
        // localAnimatedVisibilityScope, so animations can follow this destination's transition.
        CompositionLocalProvider(localAnimatedVisibilityScope provides scope) {
            entry.NavEntryBackInterceptor()
            // Rebuilds the typed route from the entry's saved arguments.
            val router = entry.toRoute<FeedbackDetailRouter>()
            // Routes may carry their own effect to run while shown
            (router as? RouteComposeEffect)?.ApplyEffect()
            // The back callback is keyed on navigator, so the same instance survives recomposition
            // and is rebuilt only when a different navigator is passed.
            FeedbackDetailScreen(
                id = router.id,
                onBack = remember(navigator) { FeedbackDetailOnBack(navigator) },
            )
        }
    }
}
