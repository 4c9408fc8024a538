/*
 * Holds the slide animations for forward navigation as lambdas on AnimatedContentTransitionScope,
 * ready to pass to a nav host. The incoming page travels its full width while the outgoing page
 * travels only part of its width. Both run for 200 ms with linear easing, so the two pages move in
 * step.
 */
package com.yy.myuko.core.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

object DefaultNavTransitions {
    /**
     * Slides the new page toward the start edge, so it enters from the end side (the right in
     * left-to-right layouts) across the full container width.
     */
    val enterTransition:
            AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
        slideIntoContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.Companion.Start,
            animationSpec = tween(
                durationMillis = 200, easing = LinearEasing
            )
        )
    }

    /**
     * Moves the old page toward the start by only 30% of its width, so it lags behind the incoming
     * page: for a width of 1080 px it ends 324 px off, with the new page drawn over it.
     */
    val exitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
        slideOutOfContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.Companion.Start,
            animationSpec = tween(
                durationMillis = 200, easing = LinearEasing
            ),
            targetOffset = { (it * 0.3f).toInt() }
        )
    }

    private val popEnterTransition:
            AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
        slideIntoContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.Companion.End,
            animationSpec = tween(
                durationMillis = 200, easing = LinearEasing
            ),
            initialOffset = { (it * 0.3f).toInt() }
        )
    }

    private val popExitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
        slideOutOfContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.Companion.End,
            animationSpec = tween(
                durationMillis = 200, easing = LinearEasing
            )

        )
    }
}
