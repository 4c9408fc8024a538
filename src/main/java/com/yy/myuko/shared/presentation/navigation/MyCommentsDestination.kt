/*
 * Renders the my-comments screen for a back-stack entry and exposes the entry's
 * AnimatedContentScope to it through LocalAnimatedVisibilityScope. Before building the screen, it
 * registers the entry with NavEntryBackInterceptor, decodes the entry into MyCommentsRouter and
 * runs that route's compose effect.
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
import com.yy.myuko.shared.presentation.screen.mycomment.MyCommentsScreen

internal class MyCommentsDestination(private val navigator: MyukoNavigator) : ComposeContent {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) = CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
        NavEntryBackInterceptor(entry)
        val router = entry.toRoute<MyCommentsRouter>()
        (router as? RouteComposeEffect)?.ApplyEffect()
        // remember keyed on navigator keeps one back action across recompositions.
        MyCommentsScreen (remember(navigator) { myCommentsBackAction(navigator) }
        )
    }
}
