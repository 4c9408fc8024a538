/*
 * Builds the Chinese card strings for a VideoSeries from its season count and seasons: count
 * labels, the latest season's update status, a play-button label and a progress prefix.
 */
package com.yy.myuko.shared.presentation.widget.series

import com.yy.myuko.shared.domain.video.model.VideoSeason
import com.yy.myuko.shared.domain.video.model.VideoSeries

val VideoSeries.cornerText: String
    get() = "${seasonCount}季"

val VideoSeries.seasonCountText: String
    get() = "共${seasonCount}季"

val VideoSeries.updateText: String
    get() {
        val latest = latestSeason
        // For example, a finished 3-season series gives "全3季". An updating season labelled 第2季
        // with 5 episodes gives "第2季 更新至5", and with 0 episodes it gives "第2季 更新中".
        return when {
            !latest.isUpdating -> "全${seasonCount}季"
            latest.currentEpisodes > 0 -> "${latest.label} 更新至${latest.currentEpisodes}"
            else -> "${latest.label} 更新中"
        }
    }

/**
 * 根据季号生成播放按钮文案，找不到对应季时返回 null
 */
fun VideoSeries.playButtonTextOrNull(nextSeasonNo: Int?): String? = nextSeasonNo
    ?.let { nextSeasonNo ->
        seasons.firstOrNull { it.seasonNo == nextSeasonNo }?.let { season: VideoSeason ->
            "播放${season.label}"
        }
    }

/**
 * 返回视频所在季的标签加空格作为前缀，没有时为空串
 */
fun VideoSeries.progressPrefix(videoId: String): String {
    val seasonLabel = this.seasonLabelOf(videoId)
    // A null label becomes an empty string, so callers can always prepend the result.
    return seasonLabel?.plus(" ") ?: ""
}
