/*
 * Serves the card redeem screen as a navigation destination: each composition shares the
 * transition scope with its children, reads the entry's route for an optional effect, and sends
 * the screen's back callback to the navigator.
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
import com.yy.myuko.shared.presentation.screen.cardredeem.CardRedeemScreen

class CardRedeemComposable(
    private val navigator: MyukoNavigator,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Children can read the transition scope through LocalAnimatedVisibilityScope only inside
        // this provider.
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
            NavEntryBackInterceptor(entry)
            val router = entry.toRoute<CardRedeemRouter>()
            (router as? RouteComposeEffect)?.ApplyEffect()
            CardRedeemScreen(onBack = { with(navigator) { cardRedeemBackAction() } })
        }
    }
}
