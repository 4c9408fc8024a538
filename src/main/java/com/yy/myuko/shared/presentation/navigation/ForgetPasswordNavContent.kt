/*
 * Shows the forgot-password destination. It decodes ForgetPasswordRouter from the back stack
 * entry, runs the route's effect if the route implements RouteComposeEffect, and passes two
 * callbacks built from the navigator to ForgetPasswordScreen. Everything runs inside a provider
 * that exposes this entry's animatedScope.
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
import com.yy.myuko.shared.presentation.screen.auth.forget.ForgetPasswordScreen

class ForgetPasswordNavContent(
    private val navigator: MyukoNavigator,
) : ComposeContent {

    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides animatedScope) {
            NavEntryBackInterceptor(backStackEntry)
            // None of the route's fields are read here; the decoded route is used only by the safe
            // cast below.
            val destination = backStackEntry.toRoute<ForgetPasswordRouter>()
            (destination as? RouteComposeEffect)?.ApplyEffect()
            // Both callbacks are remembered on navigator, so the screen gets the same instances
            // until the navigator changes.
            val onBack = remember(navigator) { ForgetPasswordBackAction(navigator) }
            val onPasswordChanged = remember(navigator) { ForgetPasswordChangedAction(navigator) }
            ForgetPasswordScreen(
                onBack = onBack,
                onPasswordChanged = onPasswordChanged,
            )
        }
    }
}
