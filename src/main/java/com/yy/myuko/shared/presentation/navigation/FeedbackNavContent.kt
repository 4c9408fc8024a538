/*
 * Shows the feedback page for one back stack entry. It provides the entry's animation scope to
 * descendants, runs the entry's back interceptor, and decodes FeedbackRouter from the entry's
 * arguments. If that route also implements RouteComposeEffect, its effect is applied. The route's
 * fields and a remembered navigate-up callback then go straight to FeedbackScreen.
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
import com.yy.myuko.shared.presentation.screen.feedback.commit.FeedbackScreen

/** 反馈页内容指令。 */
public class FeedbackNavContent(private val navigator: MyukoNavigator) {

    @Composable
    public operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        CompositionLocalProvider(
            LocalAnimatedVisibilityScope provides scope,
        ) {
            NavEntryBackInterceptor(entry)
            // toRoute rebuilds the typed route from the entry's saved arguments, and every context
            // value the screen receives comes from this one decoded value.
            val router = entry.toRoute<FeedbackRouter>()
            // 路由自身实现了 RouteComposeEffect 时才应用其效果
            (router as? RouteComposeEffect)?.ApplyEffect()
            // The six context fields are passed on exactly as decoded, with no defaults or checks
            // added here; onBack keeps the same lambda until navigator changes.
            FeedbackScreen(
                onBack = remember(navigator) { { navigator.navigateUp() } },
                source = router.source,
                videoId = router.videoId,
                sourcePage = router.sourcePage,
                episodeNum = router.episodeNum,
                episodeName = router.episodeName,
                playerCode = router.playerCode,
            )
        }
    }
}
