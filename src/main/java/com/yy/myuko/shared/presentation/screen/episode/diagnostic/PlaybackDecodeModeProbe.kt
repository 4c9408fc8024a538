/*
 * Maps the player's decoder architecture label to a decode mode each time current is called.
 * Attach, reset and close are empty, so the probe keeps no state and its calls need no order.
 */
package com.yy.myuko.shared.presentation.screen.episode.diagnostic

import com.yy.myuko.feature.videoplayer.player.MyukoGarlenexMediampPlayer
import com.yy.myuko.shared.domain.playback.model.PlaybackDecodeMode
import org.openani.mediamp.MediampPlayer

/**
 * 从播放器的解码架构标签（decoderArchitectureLabel）映射出解码模式：
 * 后缀 -SW 为软解，-HW 为硬解，其余为 Unknown；非 MyukoGarlenexMediampPlayer 返回 null（不上报）。
 */
class PlaybackDecodeModeProbe {
    fun attach(player: MediampPlayer) {}

    fun current(player: MediampPlayer): PlaybackDecodeMode? {
        val garlenexPlayer = player as? MyukoGarlenexMediampPlayer ?: return null
        val label = garlenexPlayer.impl.decoderArchitectureLabel
        return when {
            // Only the suffix is matched, so a label ending "-SW-HW" counts as Hard.
            label.endsWith("-SW") -> PlaybackDecodeMode.Software
            label.endsWith("-HW") -> PlaybackDecodeMode.Hard
            else -> PlaybackDecodeMode.Unknown
        }
    }

    fun reset(player: MediampPlayer) {}

    fun close() {}
}
