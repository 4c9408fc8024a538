package com.yy.myuko.shared.presentation.screen.episode.danmaku.emote

/** 远端下发的 emote 渲染开关；缺省为 null，由 [DanmakuEmoteSwitch.resolve] 回落。 */
data class DanmakuEmoteRemoteConfig(
    val render: Boolean? = null,
)
