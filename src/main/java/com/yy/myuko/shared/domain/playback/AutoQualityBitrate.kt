/*
 * Fixed bitrate estimates per quality rank for automatic quality selection.
 */
package com.yy.myuko.shared.domain.playback

/** 自动选画质的各档估算码率（bps），按档位 rank（高度）取。 */
object AutoQualityBitrate {
    /**
     * Takes the first threshold met from the top, e.g. rank 900 gets 2.5 Mbps and anything under
     * 360 gets 500 kbps.
     */
    fun estimateBps(rank: Int): Long = when {
        rank >= 2160 -> 16_000_000L
        rank >= 1440 -> 9_000_000L
        rank >= 1080 -> 4_500_000L
        rank >= 720 -> 2_500_000L
        rank >= 480 -> 1_200_000L
        rank >= 360 -> 800_000L
        else -> 500_000L
    }
}

/** 自动换档模式：自动升降 / 用户手选后只降不升。 */
enum class AutoQualityMode { Auto, Manual }
