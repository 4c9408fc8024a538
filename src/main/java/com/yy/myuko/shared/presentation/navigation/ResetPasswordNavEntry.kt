/*
 * Hosts the reset-password destination. Inside the transition scope it installs the back
 * interceptor for this entry and decodes a ResetPasswordRouter. It applies that route's composable
 * effect when the router implements RouteComposeEffect, then passes three navigator-bound
 * callbacks to ResetPassWordScreen.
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
import com.yy.myuko.shared.presentation.screen.reset.ResetPassWordScreen

@Composable
public fun ResetPasswordNavEntry(scope: AnimatedContentScope, entry: NavBackStackEntry, navigator: MyukoNavigator): Unit {
    // The scope is provided before the interceptor and screen are composed, so every descendant
    // that reads LocalAnimatedVisibilityScope sees this entry's transition.
    CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
        NavEntryBackInterceptor(entry)
        val route = entry.toRoute<ResetPasswordRouter>()
        if (route is RouteComposeEffect) {
            route.ApplyEffect()
        }
        ResetPassWordScreen(
            onBack = remember(navigator) { ResetPasswordBackAction(navigator) },
            onNavigateToLoginScreen = remember(navigator) { ResetPasswordLoginAction(navigator) },
            onNavigateToForgetPassword = remember(navigator) { ResetPasswordForgetPasswordAction(navigator) },
        )
    }
}
