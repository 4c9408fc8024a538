package com.yy.myuko.shared.domain.video

import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers

/**
 * 详情页快照。
 */
data class DetailPageSnapshot(
    /** 视频详情与播放源 */
    val detail: VideoDetailWithPlayers,
    /** 快照保存时间（毫秒时间戳） */
    val savedAtMs: Long,
    /** 选集列表快照，可为空 */
    val episodes: EpisodeListSnapshot?,
)
