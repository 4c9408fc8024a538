/*
 * Builds a series' update label from its last season: an episode count while it is updating or
 * unfinished, otherwise the season count.
 */
package com.yy.myuko.shared.presentation.widget.series

import com.yy.myuko.shared.domain.video.model.VideoSeries

/**
 * 系列的更新文案，按最新一季：连载中为「<季> 更新至N集」，已完结为「全N季」；没有季时为空串。
 */
fun getUpdateText(series: VideoSeries): String = series.getUpdateText()

/** 接收者形式的 [getUpdateText]。 */
@JvmName("updateTextOf")
fun VideoSeries.getUpdateText(): String {
    val latest = seasons.lastOrNull() ?: return ""
    // A blank label falls back to the season-number text, or to nothing.
    val label = latest.label.ifBlank { latest.seasonNo?.let { "第${it}季" }.orEmpty() }
    return if (latest.isUpdating || !latest.isFinished) {
        "$label 更新至${latest.currentEpisodes}集".trim()
    } else {
        "全${seasonCount}季"
    }
}
