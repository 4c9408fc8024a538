/*
 * Supplies render effects and runtime switches to the danmaku engine through DfmEffectSource. Each
 * item's effect is read from the episode model carried in its extra. The effect tier is recomputed
 * from the device tier on every call, and the playback rate comes from the injected lambda. The
 * render flag is a volatile field that the host writes through setRenderEnabled and the engine
 * reads through renderEnabled.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.effect

import com.yy.myuko.core.system.device.CurrentDeviceTier
import com.yy.myuko.core.system.device.DeviceTier
import com.yy.myuko.feature.danmaku.api.DanmakuInfo
import com.yy.myuko.feature.danmaku.dfm.DfmEffectSource
import com.yy.myuko.feature.danmaku.effect.DanmakuEffect
import com.yy.myuko.feature.danmaku.effect.DanmakuEffectTier
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuExtra

/**
 * 效果接线（[DfmEffectSource]）：渲染样式取自 [danmaku]`.extra` 里 [EpisodeDanmakuExtra.model] 的效果，
 * 取不到时为 [DanmakuEffect.NONE]。
 *
 * - [effectTier] 跟随设备 3 档；
 * - [playbackRate] 由注入的 provider 提供，默认恒 1.0；
 * - [windowStatsLog] 关闭；
 * - [renderEnabled] 默认 true，由宿主通过 [setRenderEnabled] 设置。
 */
class EpisodeDanmakuEffects(
    private val playbackRate: () -> Float = { 1f },
) : DfmEffectSource {
    // Any extra that is not an EpisodeDanmakuExtra, or one whose model is null, falls back to
    // NONE, so such items render plain.
    override fun effectFor(danmaku: DanmakuInfo): DanmakuEffect =
        (danmaku.extra as? EpisodeDanmakuExtra)?.model?.effect ?: DanmakuEffect.NONE

    // The when has no else branch, so a new DeviceTier constant stops this from compiling until it
    // is mapped.
    override fun effectTier(): DanmakuEffectTier = when (CurrentDeviceTier.forPlaybackStart().tier) {
        DeviceTier.LOW -> DanmakuEffectTier.LOW
        DeviceTier.MID -> DanmakuEffectTier.MID
        DeviceTier.HIGH -> DanmakuEffectTier.HIGH
    }

    override fun gemOnLowTier(): Boolean = super.gemOnLowTier()

    override fun playbackRate(): Float = playbackRate.invoke()

    override fun renderEnabled(): Boolean = renderEnabledState

    override fun windowStatsLog(): Boolean = false

    /** 宿主按可见性设置是否渲染。 */
    fun setRenderEnabled(enabled: Boolean) {
        renderEnabledState = enabled
    }

    // Volatile, so that a write made on the host's thread is seen by reads on the engine's thread.
    @Volatile
    private var renderEnabledState: Boolean = true

    /** mock 注入入口，当前留空。 */
    @Suppress("UNUSED_PARAMETER")
    fun setMock(mock: DanmakuEffectMock?) {}
}
