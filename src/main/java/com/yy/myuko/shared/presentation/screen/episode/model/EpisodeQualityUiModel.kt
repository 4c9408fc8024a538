/*
 * Pairs one video quality with the URL that plays the episode at it.
 */
package com.yy.myuko.shared.presentation.screen.episode.model

data class EpisodeQualityUiModel(
  val quality: VideoQualityUi,
  val playUrl: String,
)
