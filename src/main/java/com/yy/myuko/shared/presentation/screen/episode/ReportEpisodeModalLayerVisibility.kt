package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

/**
 * Reports to [onVisibleChange] whether a modal layer (panel, sheet or dialog) covers the player:
 * each change of [visible], and false once the reporting layer leaves composition.
 */
@Composable
fun ReportEpisodeModalLayerVisibility(visible: Boolean, onVisibleChange: (Boolean) -> Unit) {
    val latest by rememberUpdatedState(onVisibleChange)
    LaunchedEffect(visible) { latest(visible) }
    DisposableEffect(Unit) { onDispose { latest(false) } }
}
