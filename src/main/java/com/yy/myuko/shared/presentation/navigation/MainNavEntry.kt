package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavBackStackEntry

import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import com.yy.myuko.core.ui.navigation.MyukoNavigator

/**
 * Provides this destination's animation scope, then draws its content, which is defined in
 * MainRouteContent.
 */
@Composable
public fun MainNavEntry(scope: AnimatedContentScope, entry: NavBackStackEntry, navigator: MyukoNavigator): Unit {
    // Content reading LocalAnimatedVisibilityScope gets this entry's transition scope, so its
    // animations follow this destination's enter and exit.
    CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
        MainRouteContent(entry, navigator)
    }
}
