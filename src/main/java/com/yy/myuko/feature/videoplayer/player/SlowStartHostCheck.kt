package com.yy.myuko.feature.videoplayer.player

/**
 * 记录布防时的 URI、失败过的 host 集合以及此前的播放源 URI。
 */
internal data class SlowStartHostCheck(
    val armedUri: String,
    val failedHosts: Set<String>,
    val previousSourceUri: String?,
)
