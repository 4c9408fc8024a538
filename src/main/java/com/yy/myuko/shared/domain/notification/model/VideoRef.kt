package com.yy.myuko.shared.domain.notification.model

/** 视频引用快照。 */
data class VideoRef(
    val id: String,
    val title: String,
    val episodeLabel: String,
    val cover: String,
    val isAvailable: Boolean
)
