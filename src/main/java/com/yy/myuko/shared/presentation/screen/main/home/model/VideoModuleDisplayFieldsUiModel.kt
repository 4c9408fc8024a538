package com.yy.myuko.shared.presentation.screen.main.home.model

import androidx.compose.runtime.Immutable

/**
 * Which fields a video module shows: title, episode, badge and rank. Equality and hashing cover
 * all four flags.
 */
@Immutable
data class VideoModuleDisplayFieldsUiModel(
    val title: Boolean,
    val episode: Boolean,
    val badge: Boolean,
    val rank: Boolean,
)
