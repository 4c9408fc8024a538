/*
 * Shows a template page destination. It decodes TemplatePageRouter from the back stack entry,
 * reads its pageId, and passes it to TemplatePageScreen with an action host and a back callback,
 * both built from the navigator. The content sits inside a provider for
 * LocalAnimatedVisibilityScope, and the route's effect runs only when the route implements
 * RouteComposeEffect.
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
import com.yy.myuko.shared.presentation.screen.template.TemplatePageScreen

class TemplatePageNavContent(
    private val navigator: MyukoNavigator,
) : ComposeContent {

    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides animatedScope) {
            NavEntryBackInterceptor(backStackEntry)
            val destination = backStackEntry.toRoute<TemplatePageRouter>()
            (destination as? RouteComposeEffect)?.ApplyEffect()
            // pageId is passed to the screen as decoded, with no parsing or fallback.
            val pageId = destination.pageId
            val actionHost = rememberNavigatorTemplateActionHost(navigator)
            // Remembered on navigator, so onBack keeps one instance until the navigator changes.
            val onBack = remember(navigator) { TemplatePageBackAction(navigator) }
            TemplatePageScreen(
                pageId = pageId,
                actionHost = actionHost,
                onBack = onBack,
            )
        }
    }
}
