/*
 * Shows the calendar screen for one back-stack entry. It exposes the entry's transition scope to
 * descendants and decodes CalendarRouter from the entry, then passes CalendarScreen three actions
 * tied to the navigator.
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
import com.yy.myuko.shared.presentation.screen.calendar.CalendarScreen

internal class CalendarComposableDestination(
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
            // toRoute builds CalendarRouter from the entry's arguments, and the safe cast runs
            // ApplyEffect only when the route implements RouteComposeEffect.
            val route: CalendarRouter = entry.toRoute()
            (route as? RouteComposeEffect)?.ApplyEffect()
            // Keyed on navigator, each action survives recompositions and is rebuilt only if
            // another navigator instance arrives.
            val onEpisodeClick = remember(navigator) { CalendarEpisodeClickAction(navigator) }
            val onBack = remember(navigator) { CalendarBackAction(navigator) }
            val onHomeClick = remember(navigator) { CalendarHomeClickAction(navigator) }
            CalendarScreen(
                onEpisodeClick,
                onBack,
                onHomeClick,
            )
        }
    }
}
