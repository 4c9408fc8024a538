package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

/** 卡顿提示返回载荷：原清晰度、目标清晰度与所在集。 */
data class StallPromptReturn(val from: VideoQualityUi, val to: VideoQualityUi, val episode: EpisodeSelection)
