package com.yy.myuko.shared.presentation.screen.episode.danmaku.ad

/** 远端下发的弹幕广告开关；缺省字段为 null，由 [DanmakuAdSwitch.resolve] 逐项回落。 */
data class DanmakuAdRemoteConfig(
    val opened: Boolean? = null,
    val style: AdDanmakuStyle? = null,
    val showWhenDanmakuOff: Boolean? = null,
)
