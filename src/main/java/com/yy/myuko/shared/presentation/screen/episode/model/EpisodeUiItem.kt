/*
 * Holds one episode's number, two names, playable quality URLs, and VIP and local-play flags.
 */
package com.yy.myuko.shared.presentation.screen.episode.model

data class EpisodeUiItem(
  val episodeNum: Int,
  val episodeName: String,
  val displayName: String,
  val qualities: List<EpisodeQualityUiModel>,
  val isVipOnly: Boolean = false,
  val isLocalPlayable: Boolean = false,
)
