package com.yy.myuko.shared.presentation.screen.episode.widget

/**
 * 「选集」标题右侧的状态文案：详情给出的更新状态（如「共24集」「更新至12集」）；
 * 集数未知而为空时，按列表里最新一集显示「更新至N集」。
 */
fun episodeSelectorActionText(statusText: String, latestEpisodeNum: Int): String =
    statusText.ifBlank { "更新至${latestEpisodeNum}集" }
