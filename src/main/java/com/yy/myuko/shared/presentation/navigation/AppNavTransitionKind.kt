package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

/** The motion a navigation step plays. */
enum class AppNavTransitionKind { Default, Fade, None, EpisodePush }

/** Which side of a navigation step a transition is built for. */
enum class AppNavTransitionOperation { Enter, Exit, PopEnter, PopExit }

/** A step from one video detail to another is an episode push; every other step keeps the default. */
internal fun AnimatedContentTransitionScope<NavBackStackEntry>.resolveTransitionKind(
    operation: AppNavTransitionOperation,
): AppNavTransitionKind {
    val detailToDetail = initialState.destination.hasRoute(EpisodeRouter::class) &&
        targetState.destination.hasRoute(EpisodeRouter::class)
    return if (detailToDetail) AppNavTransitionKind.EpisodePush else AppNavTransitionKind.Default
}

/** The clock shared by the enter and exit halves of this push. */
internal fun AnimatedContentTransitionScope<NavBackStackEntry>.episodePushClock(): EpisodePushStartClock =
    episodePushStartClockFor(initialState.id, targetState.id)
