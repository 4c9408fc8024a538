package com.yy.myuko.shared.domain.cast

/** 投屏设备能力。纯数据,不依赖任何平台。 */
data class CastDeviceCapabilities(
    val canControlPlayback: Boolean,
    val canSeek: Boolean,
    val canQueryProgress: Boolean,
    val canControlVolume: Boolean,
    /** 设备可用播放倍速。空列表 = 设备未暴露倍速能力。 */
    val playbackSpeeds: List<CastPlaybackSpeed> = emptyList(),
)
