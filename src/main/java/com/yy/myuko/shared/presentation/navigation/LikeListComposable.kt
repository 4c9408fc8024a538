/*
 * Renders the like list destination. It exposes the entry's AnimatedContentScope through
 * LocalAnimatedVisibilityScope and installs the back interceptor for the entry. It then decodes
 * LikeListRouter and runs its effect when the route implements RouteComposeEffect. Finally it
 * shows LikeScreen with back, comment and video callbacks built from the navigator.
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
import com.yy.myuko.shared.presentation.screen.interaction.LikeScreen

internal class LikeListComposable(private val navigator: MyukoNavigator) {
  @Composable
  operator fun invoke(outer: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    CompositionLocalProvider(LocalAnimatedVisibilityScope provides outer) {
      NavEntryBackInterceptor(backStackEntry)

      // toRoute reads the entry's arguments, and the safe cast lets a route without an effect skip
      // ApplyEffect.
      val route = backStackEntry.toRoute<LikeListRouter>()
      (route as? RouteComposeEffect)?.ApplyEffect()
      // Callbacks are kept across recompositions while the navigator stays the same
      LikeScreen(
        onBack = remember(navigator) { likeListBackAction(navigator) },
        toComment = remember(navigator) { likeListCommentClickAction(navigator) },
        toVideo = remember(navigator) { likeListVideoClickAction(navigator) }
      )
    }
  }
}
