/*
 * Binds one video quality to the source that serves it.
 */
package com.yy.myuko.shared.domain.playback.model

data class EpisodeQuality(
    val quality: VideoQuality,
    val videoSource: VideoSource,
)
