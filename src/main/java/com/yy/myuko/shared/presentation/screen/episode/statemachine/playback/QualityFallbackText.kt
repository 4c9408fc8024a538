/*
 * Builds the Chinese notices shown when playback quality is switched automatically. Each function
 * drops caller-supplied quality labels into a fixed sentence, with no formatting or checks of its
 * own.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/**
 * Holds no state, so every call is a pure string build and calls can come in any order.
 */
object QualityFallbackText {
    /** 当前档本机无法播放,已切到下档 */
    fun decodeRetried(target: String): String =
        "当前清晰度本机无法播放，已为你切换到$target"

    /** 本机播放偏好档较吃力,已切换 */
    fun preferenceTooHeavy(from: String, to: String): String =
        "本机播放${from}较吃力，已切换到$to"

    /** 自动降级到目标档 */
    fun autoDowngraded(target: String): String =
        "已为你切换到$target，播放更流畅"

    /** 本机不支持原档,已切到另一档 */
    fun decodeSteppedDown(from: String, to: String): String =
        "本机不支持$from，已切到$to"

    /** 4K 加载太慢,已切换到目标档 */
    fun uhdSlowStart(target: String): String =
        "4K 加载太慢，已为你切换到$target"

    /** 4K 加载超时,正在切回旧档 */
    fun uhdSwitchTimeoutReverting(previous: String): String =
        "4K 加载超时，正在切回$previous"

    /** 本机不支持 4K,保持当前档 */
    fun uhdUnsupportedKept(kept: String): String =
        "本机不支持 4K 播放，已为你保持$kept"

    /** 网络不佳,已切换到目标档 */
    fun networkDowngraded(target: String): String =
        "网络不佳，已切换到$target"
}
