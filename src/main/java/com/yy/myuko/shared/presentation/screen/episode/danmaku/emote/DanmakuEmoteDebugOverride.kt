package com.yy.myuko.shared.presentation.screen.episode.danmaku.emote

/** 调试用的 emote 开关覆盖；为 null 的通道不覆盖，交给 [DanmakuEmoteSwitch.resolve] 回落。 */
data class DanmakuEmoteDebugOverride(
    val render: Boolean? = null,
    val send: Boolean? = null,
)
