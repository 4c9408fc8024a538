/*
 * Maps each navigation operation (enter, exit, pop enter, pop exit) to a Compose transition,
 * picked by the kind that resolveTransitionKind gives for that operation. Default uses the
 * injected motion scheme, Fade uses a 200 ms fade, and None shows no animation. EpisodePush has
 * its own enter and exit animations built from episodePushClock(), and on pop it falls back to the
 * scheme's pop transitions. forgetEpisodePush is skipped only when an enter or exit resolves to
 * EpisodePush, and every pop calls it.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.navigation.NavBackStackEntry
import com.yy.myuko.core.ui.foundation.animate.NavigationMotionScheme
import com.yy.myuko.core.ui.navigation.NavTransitionProvider

class AppNavTransitionProvider(
  private val navMotionScheme: NavigationMotionScheme
) : NavTransitionProvider {
  /**
   * The returned lambda runs for each transition, so the kind is resolved then, inside the
   * transition scope, not once when the provider is built.
   */
  override fun enterTransition(): AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    val kind = resolveTransitionKind(AppNavTransitionOperation.Enter)
    when (kind) {
      // EpisodePush does nothing here, so only the other kinds reach forgetEpisodePush.
      AppNavTransitionKind.EpisodePush -> Unit
      else -> forgetEpisodePush()
    }
    when (kind) {
      AppNavTransitionKind.Default -> navMotionScheme.enterTransition
      AppNavTransitionKind.Fade -> fadeIn(tween(200))
      AppNavTransitionKind.None -> EnterTransition.None
      AppNavTransitionKind.EpisodePush -> episodePushEnterTransition(episodePushClock())
    }
  }

  override fun exitTransition(): AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    val kind = resolveTransitionKind(AppNavTransitionOperation.Exit)
    when (kind) {
      AppNavTransitionKind.EpisodePush -> Unit
      else -> forgetEpisodePush()
    }
    when (kind) {
      AppNavTransitionKind.Default -> navMotionScheme.exitTransition
      AppNavTransitionKind.Fade -> fadeOut(tween(200))
      AppNavTransitionKind.None -> ExitTransition.None
      AppNavTransitionKind.EpisodePush -> episodePushExitTransition(episodePushClock())
    }
  }

  /**
   * Pops call forgetEpisodePush before resolving the kind, whatever it turns out to be.
   */
  override fun popEnterTransition(): AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    forgetEpisodePush()
    when (resolveTransitionKind(AppNavTransitionOperation.PopEnter)) {
      // EpisodePush has no pop animation of its own and shares the scheme's pop enter with
      // Default.
      AppNavTransitionKind.Default,
      AppNavTransitionKind.EpisodePush -> navMotionScheme.popEnterTransition
      AppNavTransitionKind.Fade -> fadeIn(tween(200))
      AppNavTransitionKind.None -> EnterTransition.None
    }
  }

  override fun popExitTransition(): AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    forgetEpisodePush()
    when (resolveTransitionKind(AppNavTransitionOperation.PopExit)) {
      AppNavTransitionKind.Default,
      AppNavTransitionKind.EpisodePush -> navMotionScheme.popExitTransition
      AppNavTransitionKind.Fade -> fadeOut(tween(200))
      AppNavTransitionKind.None -> ExitTransition.None
    }
  }
}
