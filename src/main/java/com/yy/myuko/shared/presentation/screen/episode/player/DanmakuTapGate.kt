package com.yy.myuko.shared.presentation.screen.episode.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.yy.myuko.feature.danmaku.ui.LocalDanmakuTapEnabled

// Turns danmaku taps off for the content while disabled is true.
@Composable
fun DanmakuTapGate(disabled: Boolean = false, content: @Composable () -> Unit) {
  // The local holds the enabled state, so disabled is inverted. The default leaves taps on.
  CompositionLocalProvider(LocalDanmakuTapEnabled provides !disabled) {
    content()
  }
}
