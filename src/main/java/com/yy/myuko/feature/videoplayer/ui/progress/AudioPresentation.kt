package com.yy.myuko.feature.videoplayer.ui.progress

/** How an audio track is shown in the switcher. */
data class AudioPresentation(
    val displayName: String,
)
