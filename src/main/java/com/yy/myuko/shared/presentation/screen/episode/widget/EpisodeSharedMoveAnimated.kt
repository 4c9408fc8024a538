package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.yy.myuko.shared.presentation.widget.platformAndroidSdkInt

/** Whether the player's shared move between layouts is animated on this device. */
@Composable
fun rememberEpisodeSharedMoveAnimated(): Boolean = remember { episodeSharedMoveAnimated(platformAndroidSdkInt()) }
