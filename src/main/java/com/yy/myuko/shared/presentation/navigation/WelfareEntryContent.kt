/*
 * Renders the welfare destination for one back-stack entry. It provides the transition scope,
 * installs back interception, and applies the route effect when WelfareRouter supports one. It
 * then shows WelfareScreen with seven callbacks, each built from the same navigator.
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
import com.yy.myuko.shared.presentation.screen.welfare.WelfareScreen

// Entry slot host: receives the AnimatedContent scope and the NavBackStackEntry, then delegates
// back interception and screen rendering.

class WelfareEntryContent(private val navigator: MyukoNavigator) {

    @Composable
    fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides animatedContentScope) {
            NavEntryBackInterceptor(entry)
            // toRoute builds WelfareRouter from the entry's arguments, and the safe cast leaves
            // route null when that type defines no effect.
            val route = entry.toRoute<WelfareRouter>() as? RouteComposeEffect
            route?.ApplyEffect()
            // Each action is remembered with navigator as its key, so every callback keeps its
            // identity across recompositions and is rebuilt only when the navigator changes.
            val onSignIn = remember(navigator) { WelfareSignInAction(navigator) }
            val onGoldCoinDetail = remember(navigator) { WelfareGoldCoinDetailAction(navigator) }
            val onMall = remember(navigator) { WelfareMallAction(navigator) }
            val onWelfareHub = remember(navigator) { WelfareOpenHubAction(navigator) }
            val onRegister = remember(navigator) { WelfareRegisterAction(navigator) }
            val onHome = remember(navigator) { WelfareHomeAction(navigator) }
            val onTask = remember(navigator) { WelfareTaskAction(navigator) }
            // tabActive is fixed to true from this host, whatever the entry's arguments contain.
            WelfareScreen(
                onSignIn = onSignIn,
                onGoldCoinDetail = onGoldCoinDetail,
                onMall = onMall,
                onWelfareHub = onWelfareHub,
                onRegister = onRegister,
                onHome = onHome,
                onTask = onTask,
                tabActive = true,
            )
        }
    }
}
