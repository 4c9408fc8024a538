package com.yy.myuko.shared.domain.video.usecase

import com.yy.myuko.shared.domain.playback.model.Episode
import com.yy.myuko.shared.domain.playback.model.Player

/**
 * 一个候选源：源自身及其剧集列表。
 */
data class SnapshotEpisodes(
    val player: Player,
    val episodes: List<Episode>,
)
