package com.yy.myuko.feature.cast.ssdp

/**
 * SCPD 解析出的服务能力。
 *
 * @param actions Action 名集合
 * @param playbackSpeeds 播放速度集合
 */
internal data class ScpdServiceCapabilities(
    val actions: Set<String>,
    val playbackSpeeds: Set<String>,
)
