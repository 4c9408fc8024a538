package com.yy.myuko.shared.domain.cast

/** 投屏队列中的一集。 */
data class CastQueueEpisode(
    val episodeName: String,
    val episodeNum: Int,
)
