/*
 * Groups a series' seasons and derives the season count, the last entry and a season's label by
 * video id.
 */
package com.yy.myuko.shared.domain.video.model

/**
 * 季度系列聚合对象。
 */
data class VideoSeries(
    val seriesId: String,
    val name: String,
    val seasons: List<VideoSeason>,
    val favoriteIds: List<String>,
) {
    val seasonCount: Int get() = seasons.size
    /**
     * Throws when seasons is empty.
     */
    val latestSeason: VideoSeason get() = seasons.last()
    fun seasonLabelOf(videoId: String): String? = seasons.firstOrNull { it.videoId == videoId }?.label
}
