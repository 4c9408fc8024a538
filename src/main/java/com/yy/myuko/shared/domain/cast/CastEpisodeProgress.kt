package com.yy.myuko.shared.domain.cast

/** 投屏中某一集的播放进度(集号 + 进度 [positionMillis] / 时长 [durationMillis])。纯 common 数据。 */
data class CastEpisodeProgress(
    val videoId: String,
    val episodeNum: Int,
    val episodeName: String,
    val positionMillis: Long,
    val durationMillis: Long,
)
