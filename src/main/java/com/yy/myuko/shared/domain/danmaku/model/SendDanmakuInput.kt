/*
 * Carries one danmaku to send: episode, text and playback time, with optional color, type, skin
 * and font size.
 */
package com.yy.myuko.shared.domain.danmaku.model

import com.yy.myuko.shared.domain.episode.model.EpisodeKey

data class SendDanmakuInput(
    val episodeKey: EpisodeKey,
    val content: String,
    val timeMs: Long,
    val color: String? = null,
    val type: DanmakuType = DanmakuType.Scroll,
    val skinId: String? = null,
    val fontSize: Int? = null,
)
