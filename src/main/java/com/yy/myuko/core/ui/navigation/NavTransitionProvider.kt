/*
 * Supplies Navigation Compose transition lambdas and an optional size transform. Implementers must
 * give enter and exit, and pop transitions reuse those two unless overridden.
 */
package com.yy.myuko.core.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.navigation.NavBackStackEntry

/**
 * 路由导航过渡器：给 [MyukoNavHost] 提供路由跳转时的过渡动画。
 */
interface NavTransitionProvider {
    fun enterTransition(): AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition

    fun exitTransition(): AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition

    /**
     * By default, back navigation plays the forward enter animation rather than a reversed one.
     */
    fun popEnterTransition(): AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = enterTransition()

    fun popExitTransition(): AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = exitTransition()

    /**
     * Null, the default, means no size transform lambda is supplied.
     */
    fun sizeTransform(): (AnimatedContentTransitionScope<NavBackStackEntry>.() -> SizeTransform?)? = null

    companion object {
        /** No transition animation at all. */
        val none: NavTransitionProvider = object : NavTransitionProvider {
            override fun enterTransition(): AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition =
                { EnterTransition.None }

            override fun exitTransition(): AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition =
                { ExitTransition.None }
        }
    }
}
