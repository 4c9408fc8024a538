package com.yy.myuko.shared.domain.video.model

/** 视频风格标签的来源。 */
enum class VideoStyleTagSource { Ordinary, CollectedCandidate }
