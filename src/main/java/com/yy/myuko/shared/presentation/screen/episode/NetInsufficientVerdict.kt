package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

/**
 * 网速不足判定：哪一集、从哪一档、建议降到哪一档，以及判定时的选档序号。
 */
internal data class NetInsufficientVerdict(
    val episodeKey: String,
    val fromCode: String,
    val target: VideoQualityUi,
    val pickSeq: Int,
)
