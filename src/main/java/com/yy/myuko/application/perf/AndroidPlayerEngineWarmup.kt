/*
 * Implements the shared engine warmup on Android by delegating to the player's native prewarm and
 * returning its Boolean result.
 */
package com.yy.myuko.application.perf

import com.yy.myuko.feature.videoplayer.player.MyukoGarlenexMediampPlayer
import com.yy.myuko.shared.domain.playback.PlayerEngineWarmup

/** Android 端引擎预热：交给播放器的 Mao 原生预热（进程内只探测一次，结果缓存）。 */
class AndroidPlayerEngineWarmup : PlayerEngineWarmup {
    override fun warmUp(): Boolean = MyukoGarlenexMediampPlayer.prewarmMaoNative()
}
