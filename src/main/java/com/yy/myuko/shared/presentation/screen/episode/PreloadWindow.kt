/*
 * Settles adjacent-episode preloading: a debug override that is always null, a metered-network
 * saver flag, an ultra-HD test on the quality rank, the window of offsets, and each form's log
 * name.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.playback.MeteredStartQuality
import com.yy.myuko.shared.domain.playback.model.parseQualityRank

/** 调试用的预加载指令覆盖（0/1）；正式包恒为 null，不覆盖线路指令。 */
object PreloadAllDebug {
    fun current(): Int? = null
}

/**
 * 计费网络省流：回退开关 [enabled]（player 回退配置 preload_metered_address_only）打开且当前为
 * 计费网络时，相邻集只预取地址。
 */
object MeteredPreloadSaver {
    /**
     * Volatile, so a write on one thread is seen by readers on others.
     */
    @Volatile
    var enabled: Boolean = false

    fun active(): Boolean = enabled && MeteredStartQuality.metered
}

/** 超过 1080 的档位按超高清预加载（与 [crossFormRankBuildsPlayer] 的界线一致）；未知档位不算。 */
fun isUhdPreloadQuality(qualityCode: String?): Boolean =
    qualityCode?.let(::parseQualityRank)?.let { it > 1080 } == true

/**
 * 相邻集预加载窗口（相对当前集的偏移）：超高清只看下一集；否则向后 [windowSize] 集，
 * [extended] 时再加上一集。
 */
fun preloadWindowOffsets(isUhd: Boolean, windowSize: Int, extended: Boolean): List<Int> {
    if (isUhd) return listOf(1)
    // A windowSize of 0 or less becomes 1; for example, windowSize 3 with extended gives [1, 2, 3,
    // -1].
    val forward = (1..windowSize.coerceAtLeast(1)).toList()
    return if (extended) forward + -1 else forward
}

/** 日志里的形态名。 */
val PreloadForm.logName: String
    get() = when (this) {
        PreloadForm.Off -> "off"
        PreloadForm.AddressOnly -> "address_only"
        PreloadForm.UhdAddressOnly -> "uhd_address_only"
        PreloadForm.Player -> "player"
    }
