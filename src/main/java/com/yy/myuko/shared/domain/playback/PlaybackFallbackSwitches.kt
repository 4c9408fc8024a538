/*
 * Holds remote-config playback toggles and numeric limits as one immutable value. fromConfigs
 * reads player.* keys from a nullable map and passes each through one of four parsers:
 * parseEnabled (on unless explicitly off), parseOptIn (off unless explicitly on), parseMaxHeight
 * (a non-negative int, else a per-field fallback) and parseRangeWindowMib (1..32, else 8). A null
 * map or missing keys yield exactly the values of Default. softwareDecodeMaxHeightFor then picks
 * one of the three parsed soft-decode heights by device tier.
 */
package com.yy.myuko.shared.domain.playback

import com.yy.myuko.core.system.device.DeviceTier

/**
 * 播放兜底开关，每个开关控制一条独立行为，由远程配置 [fromConfigs] 解析。
 */
data class PlaybackFallbackSwitches(
    /** 获取(acquire)兜底开关。 */
    val acquireGuard: Boolean,
    /** GW 慢节点池开关。默认 true。 */
    val gwSlowPeerPool: Boolean = true,
    /** 起播后换线开关。 */
    val midPlayLineSwitch: Boolean,
    /** 软解重试开关；各设备档位的 maxHeight 见 [softwareDecodeMaxHeightFor]。 */
    val softwareDecodeRetry: Boolean,
    /** 计费网络：预加载只取地址。默认 false。 */
    val preloadMeteredAddressOnly: Boolean = false,
    /** 计费网络：起播不自动播放。默认 false。 */
    val meteredAutoPlayOff: Boolean = false,
    /** 计费网络起播最大高度。0=不限。默认 0。 */
    val meteredStartMaxHeight: Int = 0,
    /** 软解重试低档 maxHeight。默认 0=不限。 */
    val softwareDecodeMaxHeightLow: Int = 0,
    /** 软解重试中档 maxHeight。默认 720。 */
    val softwareDecodeMaxHeightMid: Int = 720,
    /** 软解重试高档 maxHeight。默认 1080。 */
    val softwareDecodeMaxHeightHigh: Int = 1080,
    /** 预加载只按滑动方向。默认 true。 */
    val preloadSwipeDirectionOnly: Boolean = true,
    /** 后台时停止预加载。默认 true。 */
    val backgroundStopPreload: Boolean = true,
    /** GW range 预拉窗上限(MiB)。默认 8。 */
    val gwRangeWindowMib: Int = 8,
    /** 自动连播。默认 true。 */
    val autoplayNext: Boolean = true,
) {
    /**
     * The when covers LOW, MID and HIGH with no else branch. With defaults, LOW gives 0, which the
     * field docs treat as no cap; MID gives 720 and HIGH gives 1080.
     */
    fun softwareDecodeMaxHeightFor(tier: DeviceTier): Int = when (tier) {
        DeviceTier.LOW -> softwareDecodeMaxHeightLow
        DeviceTier.MID -> softwareDecodeMaxHeightMid
        DeviceTier.HIGH -> softwareDecodeMaxHeightHigh
    }

    companion object {
        /**
         * Only the three parameters without constructor defaults are named here. The result equals
         * fromConfigs(null), since every parser returns these same values on null.
         */
        val Default = PlaybackFallbackSwitches(acquireGuard = true, midPlayLineSwitch = true, softwareDecodeRetry = true)

        /**
         * 解析 player.* 远程配置 → 开关。缺省值：parseEnabled 类开启、parseOptIn 类关闭；
         * meteredStartMaxHeight 默认 0；软解档位默认 0/720/1080；gwRangeWindowMib 默认 8(仅 1..32 有效)。
         */
        fun fromConfigs(configs: Map<String, String>?): PlaybackFallbackSwitches =
            PlaybackFallbackSwitches(
                acquireGuard = parseEnabled(configs?.get("player.acquire_guard.enabled")),
                gwSlowPeerPool = parseEnabled(configs?.get("player.gw.slow_peer_pool.enabled")),
                midPlayLineSwitch = parseEnabled(configs?.get("player.midplay_line_switch.enabled")),
                softwareDecodeRetry = parseEnabled(configs?.get("player.soft_decode_retry.enabled")),
                preloadMeteredAddressOnly = parseOptIn(configs?.get("player.preload_metered_address_only.enabled")),
                meteredAutoPlayOff = parseOptIn(configs?.get("player.metered_autoplay_off.enabled")),
                meteredStartMaxHeight = parseMaxHeight(configs?.get("player.quality.metered_start_max_height"), 0),
                softwareDecodeMaxHeightLow = parseMaxHeight(configs?.get("player.soft_decode_retry.max_height.low"), 0),
                softwareDecodeMaxHeightMid = parseMaxHeight(configs?.get("player.soft_decode_retry.max_height.mid"), 720),
                softwareDecodeMaxHeightHigh = parseMaxHeight(configs?.get("player.soft_decode_retry.max_height.high"), 1080),
                preloadSwipeDirectionOnly = parseEnabled(configs?.get("player.preload_swipe_direction_only.enabled")),
                backgroundStopPreload = parseEnabled(configs?.get("player.background_stop_preload.enabled")),
                gwRangeWindowMib = parseRangeWindowMib(configs?.get("player.gw.range_window_mib")),
                autoplayNext = parseEnabled(configs?.get("player.autoplay_next")),
            )

        /**
         * 开启语义(保守)：仅 "0"·"false"·"no"·"off"(大小写无关) → false(关)；null / 未认识等其余 → true(开)。
         */
        fun parseEnabled(value: String?): Boolean {
            // A null value returns true before any trimming. Example: " OFF " becomes "off" and
            // gives false, while an unknown word such as "disabled" gives true.
            val v = value?.trim()?.lowercase() ?: return true
            return v != "0" && v != "false" && v != "no" && v != "off"
        }

        /**
         * opt-in 开关：默认关。仅 "1"·"true" → true(开)；其余 null/未知/"0"/"false" → false。
         */
        fun parseOptIn(value: String?): Boolean {
            // Matching happens after trim and lowercase, so " TRUE " gives true. Words like "yes"
            // or "on" give false.
            val v = value?.trim()?.lowercase() ?: return false
            return v == "1" || v == "true"
        }

        /**
         * 解析 maxHeight 像素值：非负整数用之，非数/空/负数 → fallback。0=该档不封顶。
         */
        fun parseMaxHeight(value: String?, fallback: Int): Int {
            // toIntOrNull rejects "720p" and "", so both give the fallback. "-1" also gives the
            // fallback, while "0" is kept and means uncapped.
            val v = value?.trim()?.toIntOrNull() ?: return fallback
            return if (v < 0) fallback else v
        }

        /**
         * 预拉窗上限(MiB)：1..32 用之；null/非数/0/负/>32 → 默认 8。
         */
        fun parseRangeWindowMib(value: String?): Int {
            // Example: "16" gives 16, while "0", "33" and "abc" all give 8.
            val v = value?.trim()?.toIntOrNull() ?: return 8
            return if (v in 1..32) v else 8
        }
    }
}
