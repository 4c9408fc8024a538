/*
 * Shows the message center for one back-stack entry. It exposes the entry's transition scope to
 * descendants and decodes MsgRouter from the entry, then passes MsgCenterScreen back, session and
 * platform-notice actions bound to the navigator.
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
import com.yy.myuko.shared.presentation.screen.msg.MsgCenterScreen

internal class MsgComposableDestination(
    private val navigator: MyukoNavigator,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Composables below that read LocalAnimatedVisibilityScope receive this entry's transition
        // scope rather than an outer one.
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides animatedScope) {
            NavEntryBackInterceptor(entry)
            // toRoute builds MsgRouter from the entry's arguments, and the safe cast runs
            // ApplyEffect only when the route implements RouteComposeEffect.
            val route: MsgRouter = entry.toRoute()
            (route as? RouteComposeEffect)?.ApplyEffect()
            // Keyed on navigator, each action survives recompositions and is rebuilt only if
            // another navigator instance arrives.
            val onBack = remember(navigator) { MsgBackAction(navigator) }
            val onSessionClick = remember(navigator) { MsgSessionClickAction(navigator) }
            val onPlatformNoticeClick = remember(navigator) { MsgPlatformNoticeClickAction(navigator) }
            MsgCenterScreen(
                onBack,
                onSessionClick,
                onPlatformNoticeClick,
            )
        }
    }
}
