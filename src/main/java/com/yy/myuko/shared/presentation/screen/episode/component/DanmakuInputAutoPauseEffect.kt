/*
 * Calls onAutoPause each time isInputVisible becomes true, and never when it becomes false.
 * rememberUpdatedState lets the effect call the newest lambda, so a recomposition that only passes
 * a new onAutoPause does not restart the effect or pause again.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

/** Runs [onAutoPause] each time the danmaku input becomes visible. */
@Composable
fun DanmakuInputAutoPauseEffect(
    isInputVisible: Boolean,
    onAutoPause: () -> Unit,
) {
    val currentOnAutoPause by rememberUpdatedState(onAutoPause)
    LaunchedEffect(isInputVisible) {
        if (isInputVisible) currentOnAutoPause()
    }
}
