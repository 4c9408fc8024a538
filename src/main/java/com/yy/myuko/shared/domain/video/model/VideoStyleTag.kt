package com.yy.myuko.shared.domain.video.model

/**
 * 视频风格补充标签。
 */
data class VideoStyleTag(
    val name: String,
    val source: VideoStyleTagSource = VideoStyleTagSource.Ordinary,
    val isNavigable: Boolean,
)
