/*
 * Resolves the effective emote switches. Each channel falls back on its own. For example, a null
 * override with a remote config of render=false gives render=false, and send stays false because
 * the config never feeds it.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.emote

/**
 * 最终生效值：`render = 调试 override ?: 远端配置 ?: 兜底`，`send = 调试 override ?: 兜底`（远端配置不参与）。
 * 各通道（[render]/[send]）独立回落。
 */
data class DanmakuEmoteSwitch(
    val render: Boolean,
    val send: Boolean,
) {
    companion object {
        /** 兜底值：render=true / send=false。*/
        val Fallback = DanmakuEmoteSwitch(render = true, send = false)

        fun resolve(
            override: DanmakuEmoteDebugOverride?,
            config: DanmakuEmoteRemoteConfig?,
        ): DanmakuEmoteSwitch = DanmakuEmoteSwitch(
            render = override?.render ?: config?.render ?: Fallback.render,
            send = override?.send ?: Fallback.send,
        )
    }
}
