/*
 * Renders the member center destination for one back-stack entry. It exposes the transition scope
 * to descendants, installs back handling for the entry, and runs the route's effect when there is
 * one. It then shows MemberCenterScreen wired to two callbacks built from the shared navigator.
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
import com.yy.myuko.shared.presentation.screen.membercenter.MemberCenterScreen

// Entry slot host: receives the AnimatedContent scope and the NavBackStackEntry, then delegates
// back interception and screen rendering.

class MemberCenterEntryContent(private val navigator: MyukoNavigator) {

    @Composable
    fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Every step below runs inside this provider, so the screen and anything it composes can
        // read the current transition scope through LocalAnimatedVisibilityScope.
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides animatedContentScope) {
            NavEntryBackInterceptor(entry)
            // The entry's arguments are decoded into MemberCenterRouter. The safe cast gives null
            // when that type is not a RouteComposeEffect, so ApplyEffect is skipped rather than
            // failing.
            val route = entry.toRoute<MemberCenterRouter>() as? RouteComposeEffect
            route?.ApplyEffect()
            // Remembered per navigator, so onBack and onExchangeDone keep their identity across
            // recompositions.
            val onBack = remember(navigator) { MemberCenterBackAction(navigator) }
            val onExchangeDone = remember(navigator) { MemberCenterExchangeDoneAction(navigator) }
            MemberCenterScreen(
                onBack = onBack,
                onExchangeDone = onExchangeDone,
            )
        }
    }
}
