/*
 * Renders the skin detail destination. It provides the entry's animation scope, routes back
 * presses through the entry's interceptor, and decodes the skin id from the entry's
 * SkinDetailRouter. Back and recharge reuse the skin store actions, so back leaves by navigateUp
 * and recharge opens welfare.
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
import com.yy.myuko.shared.presentation.screen.skinstore.detail.SkinDetailScreen

/** The detail page of one skin, opened from the skin store. */
internal class SkinDetailRouteContent(
    private val navigator: MyukoNavigator,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry,
    ) {
        CompositionLocalProvider(
            LocalAnimatedVisibilityScope provides animatedVisibilityScope,
        ) {
            NavEntryBackInterceptor(navBackStackEntry)
            // Decodes the arguments saved when skinStoreItemClickAction navigated with the chosen
            // skin id.
            val router = navBackStackEntry.toRoute<SkinDetailRouter>()
            // Both callbacks are remembered under navigator, so the screen gets the same lambdas
            // across recompositions.
            SkinDetailScreen(
                skinId = router.skinId,
                onBack = remember(navigator) { skinStoreBackAction(navigator) },
                onOpenRecharge = remember(navigator) { skinStoreWelfareAction(navigator) },
            )
        }
    }
}
