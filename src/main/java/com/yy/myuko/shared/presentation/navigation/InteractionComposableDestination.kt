/*
 * Shows the interaction screen for one back-stack entry. It exposes the entry's transition scope
 * to descendants and decodes InteractionRouter from the entry, then passes InteractionScreen back,
 * comment and video actions bound to the navigator.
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
import com.yy.myuko.shared.presentation.screen.interaction.InteractionScreen

internal class InteractionComposableDestination(
    private val navigator: MyukoNavigator,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Composables below that read LocalAnimatedVisibilityScope receive this entry's transition
        // scope rather than an outer one.
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides animatedScope) {
            NavEntryBackInterceptor(entry)
            // toRoute builds InteractionRouter from the entry's arguments, and the safe cast runs
            // ApplyEffect only when the route implements RouteComposeEffect.
            val route: InteractionRouter = entry.toRoute()
            (route as? RouteComposeEffect)?.ApplyEffect()
            // Keyed on navigator, each action survives recompositions and is rebuilt only if
            // another navigator instance arrives.
            val onBack = remember(navigator) { InteractionBackAction(navigator) }
            val toComment = remember(navigator) { InteractionCommentClickAction(navigator) }
            val toVideo = remember(navigator) { InteractionVideoClickAction(navigator) }
            InteractionScreen(
                onBack,
                toComment,
                toVideo,
            )
        }
    }
}
