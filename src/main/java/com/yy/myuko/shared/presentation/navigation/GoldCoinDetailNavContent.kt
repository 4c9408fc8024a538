/*
 * Shows the gold coin detail page for one back stack entry. It provides the entry's animation
 * scope to descendants, runs the entry's back interceptor, and decodes GoldCoinDetailRouter from
 * the entry. If that route implements RouteComposeEffect, its effect is applied. The screen
 * receives only a navigate-up callback, remembered against the navigator.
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
import com.yy.myuko.shared.presentation.screen.coin.GoldCoinDetailScreen

/** 金币明细页内容指令。 */
public class GoldCoinDetailNavContent(private val navigator: MyukoNavigator) {

    @Composable
    public operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        CompositionLocalProvider(
            LocalAnimatedVisibilityScope provides scope,
        ) {
            NavEntryBackInterceptor(entry)
            val router = entry.toRoute<GoldCoinDetailRouter>()
            // 路由自身实现了 RouteComposeEffect 时才应用其效果
            (router as? RouteComposeEffect)?.ApplyEffect()
            // No route fields are read here, so the decoded router is used only for its optional
            // effect.
            GoldCoinDetailScreen(
                onBack = remember(navigator) { { navigator.navigateUp() } },
            )
        }
    }
}
