package com.yy.myuko.shared.domain.video

import com.yy.myuko.shared.domain.playback.model.Episode

/**
 * 选集列表快照。
 */
data class EpisodeListSnapshot(
    val playerCode: String,
    val episodes: List<Episode>,
    val savedAtMs: Long,
)
