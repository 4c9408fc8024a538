package com.yy.myuko.shared.presentation.screen.episode.danmaku.ad

/**
 * Effective switch snapshot resolved from remote config.
 *
 * Precedence: remote config > fallback.
 */
data class DanmakuAdSwitch(
    val opened: Boolean,
    val style: AdDanmakuStyle,
    val showWhenDanmakuOff: Boolean,
) {
    companion object {
        /**
         * Applied field by field when config is null or omits a field, so with no remote config
         * the ad danmaku is on, badge-styled, and still shown while danmaku is off.
         */
        val Fallback = DanmakuAdSwitch(
            opened = true,
            style = AdDanmakuStyle.BADGE,
            showWhenDanmakuOff = true,
        )

        /**
         * Takes each field from [config], falling back to [Fallback] on a missing field.
         * [debugOverride] is not consulted.
         */
        internal fun resolve(
            debugOverride: DanmakuAdDebugOverride?,
            config: DanmakuAdRemoteConfig?,
        ): DanmakuAdSwitch = DanmakuAdSwitch(
            opened = config?.opened ?: Fallback.opened,
            style = config?.style ?: Fallback.style,
            showWhenDanmakuOff = config?.showWhenDanmakuOff ?: Fallback.showWhenDanmakuOff,
        )
    }
}
