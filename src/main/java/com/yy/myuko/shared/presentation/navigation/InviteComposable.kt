/*
 * Serves the invite screen as a navigation destination: the transition scope and back stack entry
 * come in, and the screen is built inside a provider that shares that scope.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute

import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavEntryBackInterceptor
import com.yy.myuko.core.ui.navigation.RouteComposeEffect
import com.yy.myuko.shared.presentation.screen.welfare.invite.InviteScreen

class InviteComposable(
    private val navigator: MyukoNavigator,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
            NavEntryBackInterceptor(entry)
            // The entry's arguments are decoded into an InviteRouter, and only a router that
            // implements RouteComposeEffect applies its effect.
            val router = entry.toRoute<InviteRouter>()
            (router as? RouteComposeEffect)?.ApplyEffect()
            // with(navigator) makes the navigator the receiver, so inviteBackAction resolves
            // against it when the screen calls onBack.
            InviteScreen(onBack = { with(navigator) { inviteBackAction() } })
        }
    }
}
