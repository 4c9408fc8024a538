/*
 * Renders the splash page for a SplashState, choosing the new-user guide or the existing-user
 * splash slot from the Showing config. When the state becomes Finished, the whole page fades out.
 * During that fade the content keeps drawing the last non-Finished state, which is held in a
 * remembered one-slot array. Each composition with a non-Loading state also calls
 * SplashFirstFrameGate.
 */
package com.yy.myuko.shared.presentation.screen.splash.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.screen.splash.SplashConfig
import com.yy.myuko.shared.presentation.screen.splash.SplashFirstFrameGate
import com.yy.myuko.shared.presentation.screen.splash.SplashState
import com.yy.myuko.shared.presentation.screen.splash.waitsForSplashImage

@Composable
fun SplashContent(
  state: SplashState,
  newUserGuide: @Composable (SplashConfig.NewUserGuide) -> Unit,
  existingUser: @Composable (SplashConfig.ExistingUserSplash) -> Unit,
) {
  if (state !is SplashState.Loading) {
    // True only for a Brand state whose config reports waitsForSplashImage; every other state
    // gives false, which leads to markContentReady.
    val awaitsAsyncImage = (state as? SplashState.Showing.Brand)?.config?.waitsForSplashImage() == true
    SideEffect {
      if (awaitsAsyncImage) SplashFirstFrameGate.awaitImage() else SplashFirstFrameGate.markContentReady()
    }
  }

  // Plain holder: updating the last visible state must not trigger recomposition.
  val lastVisibleState = remember { arrayOfNulls<SplashState>(1) }
  // This is read before the write below, so it sees the previous composition's state; on Finished
  // that state is returned, so the fading content stays drawn.
  val visibleState = splashContentState(state, lastVisibleState[0])
  val isExiting = state is SplashState.Finished

  if (!isExiting) {
    lastVisibleState[0] = state
  }

  AnimatedVisibility(
    visible = !isExiting,
    modifier = Modifier.fillMaxSize(),
    exit = fadeOut(),
  ) {
    Box(
      modifier = Modifier
        .fillMaxSize()
        .background(MyukoTheme.colorScheme.bgColorPage),
    ) {
      when (visibleState) {
        is SplashState.Loading -> Unit
        is SplashState.Showing -> when (val cfg = visibleState.config) {
          is SplashConfig.NewUserGuide -> newUserGuide(cfg)
          is SplashConfig.ExistingUserSplash -> existingUser(cfg)
        }
        is SplashState.Finished -> Unit
      }
    }
  }
}

fun splashContentState(
  current: SplashState,
  lastVisibleState: SplashState?,
): SplashState {
  // For example, Finished with a prior Showing returns that Showing, while Finished with no prior
  // state returns Finished, which draws only the background.
  return if (current is SplashState.Finished && lastVisibleState != null) {
    lastVisibleState
  } else {
    current
  }
}
