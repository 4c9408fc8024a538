/*
 * Renders the auth destination. It makes the transition's visibility scope available to nested
 * composables, decodes the back stack entry into an AuthRouter and runs that router's optional
 * composition effect. It then passes AuthScreen the router's initial tab and callbacks bound to
 * the navigator.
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
import com.yy.myuko.shared.presentation.screen.auth.AuthScreen
import com.yy.myuko.shared.presentation.screen.auth.AuthTransitionTraceEffect

internal class AuthRouteContent(
    private val navigator: MyukoNavigator,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry,
    ) {
        // Only composables inside this block read LocalAnimatedVisibilityScope as this entry's
        // animatedVisibilityScope.
        CompositionLocalProvider(
            LocalAnimatedVisibilityScope provides animatedVisibilityScope,
        ) {
            NavEntryBackInterceptor(navBackStackEntry)
            val router = navBackStackEntry.toRoute<AuthRouter>()
            // ApplyEffect is composed only when the decoded route also implements
            // RouteComposeEffect.
            if (router is RouteComposeEffect) {
                router.ApplyEffect()
            }
            // Keyed on navigator, so recomposition reuses one instance. It fills two AuthScreen
            // parameters, so both share the same exitAuth behaviour.
            val onExitAuth = remember(navigator) { exitAuth(navigator) }

            AuthTransitionTraceEffect()
            AuthScreen(
                router.initialTab,
                onExitAuth,
                onExitAuth,
                remember(navigator) { authForgetPasswordAction(navigator) },
                remember(navigator) { authAgreementAction(navigator) },
            )
        }
    }
}
