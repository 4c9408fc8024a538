package com.yy.myuko.application.cast

/**
 * 投屏系统播放状态模型：按钮可用性、是否播放与播放速度。
 */
internal data class CastPlaybackStateModel(
    val controls: CastSystemControlAvailability,
    val isPlaying: Boolean,
    val speed: Float,
)
