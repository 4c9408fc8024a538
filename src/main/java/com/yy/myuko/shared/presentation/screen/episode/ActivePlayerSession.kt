package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.PlayableKey
import org.openani.mediamp.MediampPlayer

/**
 * 回放会话：把"哪个 player 对应哪集"的相关字段收敛为一个 data class。
 *
 * @property episodeTag 所属集的 tag。
 * @property playbackGeneration 事务代号。
 * @property playableKey 所属 key（可为 null）。
 * @property player 所属 mediamp player。
 * @property watchSession 观看会话代号。
 */
internal data class ActivePlayerSession(
    val episodeTag: String,
    val playbackGeneration: Long,
    val playableKey: PlayableKey?,
    val player: MediampPlayer,
    val watchSession: Long = 0L,
)
