/*
 * Shows the user agreement or privacy policy page for one back stack entry. It makes the entry's
 * animation scope available to everything composed inside and runs the back interceptor for that
 * entry. It then decodes the route arguments and applies the route's own effect if the route has
 * one. Finally it hands the privacy flag and a back callback built on the shared navigator to
 * AgreementScreen.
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
import com.yy.myuko.shared.presentation.screen.agreement.AgreementScreen

/** 用户协议 / 隐私政策页内容指令。 */
public class AgreementNavContent(private val navigator: MyukoNavigator) {

    @Composable
    public operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        CompositionLocalProvider(
            LocalAnimatedVisibilityScope provides scope,
        ) {
            NavEntryBackInterceptor(entry)
            val router = entry.toRoute<AgreementRouter>()
            // 路由自身实现了 RouteComposeEffect 时才应用其效果
            (router as? RouteComposeEffect)?.ApplyEffect()
            // onBack is remembered with navigator as its key, so recompositions pass the same
            // lambda and only a different navigator creates a new one.
            AgreementScreen(
                privacy = router.privacy,
                onBack = remember(navigator) { { navigator.navigateUp() } },
            )
        }
    }
}
