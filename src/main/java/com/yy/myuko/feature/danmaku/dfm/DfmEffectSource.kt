package com.yy.myuko.feature.danmaku.dfm

import com.yy.myuko.feature.danmaku.api.DanmakuInfo
import com.yy.myuko.feature.danmaku.effect.DanmakuEffect
import com.yy.myuko.feature.danmaku.effect.DanmakuEffectTier

/** Where the danmaku renderer takes each danmaku's effect and the effect switches from. */
interface DfmEffectSource {
    fun effectFor(danmaku: DanmakuInfo): DanmakuEffect

    /** The device's effect tier, read on each use. */
    fun effectTier(): DanmakuEffectTier

    /** Whether gem effects still run on the low tier. */
    fun gemOnLowTier(): Boolean = false

    fun playbackRate(): Float = 1f

    /** Off: effects are not drawn (the host is hidden). */
    fun renderEnabled(): Boolean = true

    /** Whether effect window statistics are logged. */
    fun windowStatsLog(): Boolean = false
}
