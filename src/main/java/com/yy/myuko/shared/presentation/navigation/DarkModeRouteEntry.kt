/*
 * Draws the theme setting destination in the same order as the other route entries: the scope is
 * provided, the back interceptor is installed, the entry is decoded as SettingThemeRouter, and
 * then DarkModeScreen is shown.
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
import com.yy.myuko.shared.presentation.screen.setting.DarkModeScreen

class DarkModeRouteEntry(private val navigator: MyukoNavigator) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides animatedContentScope) {
            NavEntryBackInterceptor(entry)
            // The decoded route is discarded once its optional effect has run; DarkModeScreen
            // takes no route data, only a back callback handed to the navigator.
            entry.toRoute<SettingThemeRouter>().also { (it as? RouteComposeEffect)?.ApplyEffect() }
            DarkModeScreen({ navigator.handleBackOnMainRoot() })
        }
    }
}
