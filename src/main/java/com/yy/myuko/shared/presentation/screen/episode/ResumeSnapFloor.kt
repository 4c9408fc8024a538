package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.episode.model.EpisodeKey

/** 恢复播放的快照地板：记录集、集 tag、播放代次与目标位置。 */
data class ResumeSnapFloor(val episodeKey: EpisodeKey, val episodeTag: String, val playbackGeneration: Long, val targetMs: Long)
