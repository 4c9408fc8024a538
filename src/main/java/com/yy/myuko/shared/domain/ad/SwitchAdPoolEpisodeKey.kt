package com.yy.myuko.shared.domain.ad

/** 换集广告预备池的键：剧集 episodeKey + 屏幕方向。 */
public data class SwitchAdPoolEpisodeKey(
    val episodeKey: String,
    val orientation: AdOrientation,
)
