/*
 * Renders the profile edit destination for one back-stack entry in the same steps as the other
 * entry hosts. It provides the transition scope, intercepts back for the entry, applies the route
 * effect if present, then shows ProfileEditScreen with a single back callback.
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
import com.yy.myuko.shared.presentation.screen.profileedit.ProfileEditScreen

// Entry slot host: receives the AnimatedContent scope and the NavBackStackEntry, then delegates
// back interception and screen rendering.

class ProfileEditEntryContent(private val navigator: MyukoNavigator) {

    @Composable
    fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides animatedContentScope) {
            NavEntryBackInterceptor(entry)
            // A null result from the safe cast means ProfileEditRouter carries no effect, and the
            // call below then does nothing.
            val route = entry.toRoute<ProfileEditRouter>() as? RouteComposeEffect
            route?.ApplyEffect()
            // Keyed on navigator, so the same action object is reused across recompositions and a
            // new one is built only for a different navigator instance.
            val onBack = remember(navigator) { ProfileEditBackAction(navigator) }
            ProfileEditScreen(
                onBack = onBack,
            )
        }
    }
}
