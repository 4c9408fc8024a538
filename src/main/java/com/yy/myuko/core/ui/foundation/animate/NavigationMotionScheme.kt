package com.yy.myuko.core.ui.foundation.animate

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Page transitions for forward navigation and for pops.
 */
@Immutable
class NavigationMotionScheme(
    val enterTransition: EnterTransition,
    val exitTransition: ExitTransition,
    val popEnterTransition: EnterTransition,
    val popExitTransition: ExitTransition,
) {
    companion object {
        /**
         * A 200 ms linear slide: the new page covers the whole width while the old one moves
         * 30% of it, and pops mirror that.
         */
        val Default: NavigationMotionScheme = NavigationMotionScheme(
            enterTransition = slideInHorizontally(tween(200, easing = LinearEasing)) { it },
            exitTransition = slideOutHorizontally(tween(200, easing = LinearEasing)) { -(it * 0.3f).toInt() },
            popEnterTransition = slideInHorizontally(tween(200, easing = LinearEasing)) { -(it * 0.3f).toInt() },
            popExitTransition = slideOutHorizontally(tween(200, easing = LinearEasing)) { it },
        )
    }
}

/**
 * Reading this without a provider throws instead of falling back to some motion scheme, so an
 * ancestor must always supply one.
 */
val LocalNavigationMotionScheme: ProvidableCompositionLocal<NavigationMotionScheme> =
    staticCompositionLocalOf { throw IllegalStateException("No LocalNavigationMotionScheme provided") }

/**
 * Provides the app's motion locals ([LocalNavigationMotionScheme]) to [content].
 */
@Composable
fun ProvideAniMotionCompositionLocals(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalNavigationMotionScheme provides NavigationMotionScheme.Default, content = content)
}
