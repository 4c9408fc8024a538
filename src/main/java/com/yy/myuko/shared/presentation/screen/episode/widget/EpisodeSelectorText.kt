package com.yy.myuko.shared.presentation.screen.episode.widget

/** The status text at the head of the episode section; null when there is none. */
fun episodeSelectorActionText(episodeStatusText: String?, latestEpisodeNum: Int): String? =
    episodeStatusText?.takeIf { it.isNotEmpty() } ?: latestEpisodeNum.takeIf { it > 0 }?.let { "更新至${it}集" }
