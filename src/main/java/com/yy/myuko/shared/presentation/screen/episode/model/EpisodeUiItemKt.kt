/*
 * Turns episode items into display labels: each label picks one name field and falls back to the
 * other, then goes through the debug swap, then falls back to a numbered label.
 */
@file:JvmName("EpisodeUiItemKt")

package com.yy.myuko.shared.presentation.screen.episode.model

/**
 * 集列表角标：优先使用 [EpisodeUiItem.displayName]，为空时回退到 [EpisodeUiItem.episodeName]。
 */
fun EpisodeUiItem.chipLabel(): String =
  episodeLabelOrFallback(
    EpisodeNameMockDebug.apply(name = displayName.ifBlank { episodeName }, episodeNum = episodeNum),
    episodeNum,
  )

/**
 * Grid labels reverse the chip order, preferring episodeName over displayName.
 */
fun EpisodeUiItem.gridLabel(): String =
  episodeLabelOrFallback(
    EpisodeNameMockDebug.apply(name = episodeName.ifBlank { displayName }, episodeNum = episodeNum),
    episodeNum,
  )

/** 列表中最大的集数，至少为 1 */
fun List<EpisodeUiItem>.latestEpisodeNum(): Int {
  // An empty list, or a largest number below 1, both yield 1.
  val maxFromList = maxOfOrNull { it.episodeNum } ?: 0
  return maxFromList.coerceAtLeast(1)
}

fun episodeLabelOrFallback(name: String, episodeNum: Int): String =
  name.ifBlank { "第${episodeNum}集" }
